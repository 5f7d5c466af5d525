/*
 * Holds one immutable snapshot of a drive settings screen, with defaults giving a closed, idle
 * state on the profile section.
 */
package jp.pelveno.caramel

/**
 * The generated equals and hashCode compare imageBytes by array identity, not by contents.
 */
data class DriveSettingsState(val opened: Boolean = false, val section: String = "profile", val busy: Boolean = false, val page: DriveSettingsPage? = null, val candidates: List<ShareCandidate> = emptyList(), val secrets: Map<String, String> = emptyMap(), val error: String? = null, val notice: String? = null, val imageListing: Listing? = null, val imageBytes: ByteArray? = null, val requiresReload: Boolean = false)
