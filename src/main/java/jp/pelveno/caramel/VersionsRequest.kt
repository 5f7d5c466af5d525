/*
 * Serializable request carrying a request id, access context, path segments and file id, with
 * snake_case JSON keys.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VersionsRequest(
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val path: List<String>,
    @SerialName("file_id") val fileId: String
)
