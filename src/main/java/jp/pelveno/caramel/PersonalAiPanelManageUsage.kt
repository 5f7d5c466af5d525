/*
 * Function object that calls manageUsage on the held controller when invoked.
 */
package jp.pelveno.caramel

import kotlin.Unit

private class PersonalAiPanelManageUsage(private val receiver: PersonalAiController) : () -> Unit {
    override fun invoke() = receiver.manageUsage()
}
