package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference to DesktopController.dismissSharedLink as a no-argument callback
 * returning Unit.
 */
internal class DismissSharedLink(
    receiver: DesktopController,
) : FunctionReferenceImpl(
    0,
    receiver,
    DesktopController::class.java,
    "dismissSharedLink",
    "dismissSharedLink()V",
    0
),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Casts the stored receiver back to DesktopController and calls dismissSharedLink.
     */
    override fun invoke() {
        (this.receiver as DesktopController).dismissSharedLink()
    }
}
