/*
 * Records the entry versions found under one root ID; the completeness and root-presence flags
 * both default to true.
 */
package jp.pelveno.caramel

data class Scan(val context: AccessContext, val rootId: String, val entries: List<EntryVersion>, val complete: Boolean = true, val rootPresent: Boolean = true)
