/*
 * Holds one API reply that carries a slice of a file's bytes as base64, together with the file's
 * path, etag, total size and the slice's offset.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName annotations map snake_case JSON keys onto properties, and the other properties
 * use their own names as keys.
 */
@Serializable
data class ContentResponse(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    @SerialName("file_id") val fileId: String,
    val path: List<String>,
    val etag: String,
    val size: Long,
    val offset: Long,
    @SerialName("data_base64") val dataBase64: String
)
