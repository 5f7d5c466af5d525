package jp.pelveno.caramel

import kotlin.Unit

/**
 * Bound zero-argument reference calling manageUsage on the captured controller.
 */
private class PersonalAiPanelManageUsage(receiver: PersonalAiController) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, PersonalAiController::class.java, "manageUsage", "manageUsage()V", 0), kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() = (receiver as PersonalAiController).manageUsage()
}
