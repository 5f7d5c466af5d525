/*
 * Assigns one SyncAction to a path, given as a list of strings, with an optional reason.
 */
package jp.pelveno.caramel

data class SyncDecision(
    val path: List<String>,
    val action: SyncAction,
    val reason: String = "",
)
