package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a request for a byte range of a file's content.
 */
@Serializable
data class ContentRequest(
    @SerialName("request_id")
    val requestId: String,
    val context: AccessContext,
    @SerialName("file_id")
    val fileId: String,
    val path: List<String>,
    val etag: String,
    val size: Long,
    val offset: Long,
    val length: Int
)
