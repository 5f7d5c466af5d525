package jp.pelveno.caramel

/**
 * A local entry version together with the remote entry version it was matched with.
 */
data class MatchedVersion(val local: EntryVersion, val remote: EntryVersion)
