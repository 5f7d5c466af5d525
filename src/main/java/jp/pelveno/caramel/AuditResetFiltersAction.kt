/*
 * Binds the audit screen's reset-filters action to the controller's resetFilters.
 */
package jp.pelveno.caramel

internal class AuditResetFiltersAction(private val controller: AuditController) : () -> Unit { override fun invoke() = controller.resetFilters() }
