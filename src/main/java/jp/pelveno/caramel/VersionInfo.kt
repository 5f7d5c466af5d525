/*
 * Serializable record of one version's id, size, modification time string and etag, with
 * snake_case JSON keys.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VersionInfo(
    @SerialName("version_id") val versionId: String,
    val size: Long,
    @SerialName("modified_at") val modifiedAt: String,
    val etag: String
)
