/*
 * Models the reply to one uploaded chunk, carrying that chunk's index and a ticket.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The first three fields and their keys match UploadBeginResponse.
 */
@Serializable
data class UploadChunkResponse(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val index: Int,
    val ticket: String
)
