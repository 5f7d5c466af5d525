/*
 * Serializable upload-commit payload whose requestId and operationId fields map to snake_case JSON
 * keys.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadCommitRequest(
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val ticket: String,
    @SerialName("operation_id") val operationId: String,
)
