/*
 * Bundles an access context, its sync decisions and a blocked-reason string that defaults to
 * empty.
 */
package jp.pelveno.caramel

data class SyncPlan(
    val context: AccessContext,
    val decisions: List<SyncDecision>,
    val blockedReason: String = "",
)
