package jp.pelveno.caramel

import kotlin.Unit

/**
 * Bound zero-argument reference calling acknowledge on the captured controller.
 */
private class PersonalAiPanelAcknowledge(receiver: PersonalAiController) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, PersonalAiController::class.java, "acknowledge", "acknowledge()V", 0), kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() = (receiver as PersonalAiController).acknowledge()
}
