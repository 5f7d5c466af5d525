/*
 * Serializable response holding a file's path and version list; snake_case JSON keys map through
 * SerialName, and the rest keep their property names.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VersionsResponse(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val path: List<String>,
    @SerialName("file_id") val fileId: String,
    val versions: List<VersionInfo>,
)
