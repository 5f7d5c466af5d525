/*
 * Function object that calls acknowledge on the held controller when invoked.
 */
package jp.pelveno.caramel

import kotlin.Unit

private class PersonalAiPanelAcknowledge(private val receiver: PersonalAiController) : () -> Unit {
    override fun invoke() = receiver.acknowledge()
}
