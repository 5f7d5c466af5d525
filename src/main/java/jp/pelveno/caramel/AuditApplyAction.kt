/*
 * Binds the audit screen's apply action to the controller's apply.
 */
package jp.pelveno.caramel

internal class AuditApplyAction(private val controller: AuditController) : () -> Unit { override fun invoke() = controller.apply() }
