/*
 * Binds the audit screen's dismiss action to the controller's dismiss.
 */
package jp.pelveno.caramel

internal class AuditDismissAction(private val controller: AuditController) : () -> Unit { override fun invoke() = controller.dismiss() }
