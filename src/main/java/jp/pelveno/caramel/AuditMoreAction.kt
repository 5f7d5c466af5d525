/*
 * Binds the audit screen's load-more action to the controller's more.
 */
package jp.pelveno.caramel

internal class AuditMoreAction(private val controller: AuditController) : () -> Unit { override fun invoke() = controller.more() }
