/*
 * Serializable share target whose display name is read and written under the display_name key.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class ShareCandidate(val type: String, val id: String, @SerialName("display_name") val displayName: String)
