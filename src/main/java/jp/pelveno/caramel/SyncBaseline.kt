/*
 * Pairs local and remote root ids under one access context with matched-version entries, which
 * default to none.
 */
package jp.pelveno.caramel

data class SyncBaseline(
    val context: AccessContext,
    val localRootId: String,
    val remoteRootId: String,
    val entries: List<MatchedVersion> = emptyList(),
)
