/*
 * Sharing state for one file, decoded from JSON; SerialName maps snake_case keys.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is absent.
 */
@Serializable
data class SharingResponse(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    @SerialName("file_id") val fileId: String,
    val path: List<String>,
    val snapshot: String,
    @SerialName("can_share") val canShare: Boolean,
    val shares: List<DriveShare>,
)
