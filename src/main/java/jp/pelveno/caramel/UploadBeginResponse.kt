/*
 * Models the reply that starts an upload, giving a ticket and the byte size to use for chunks.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys to camelCase properties.
 */
@Serializable
data class UploadBeginResponse(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val ticket: String,
    @SerialName("chunk_bytes") val chunkBytes: Int
)
