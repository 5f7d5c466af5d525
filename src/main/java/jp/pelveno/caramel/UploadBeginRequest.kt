package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to begin an upload.
 */
@Serializable
data class UploadBeginRequest(
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val path: List<String>,
    @SerialName("parent_id") val parentId: String,
    val name: String,
    val size: Long,
)
