/*
 * Serializable reply bundling an AccessContext and FileEntry; JSON keys schema_version and
 * request_id map to camelCase properties.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadedEntryResponse(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val entry: FileEntry,
)
