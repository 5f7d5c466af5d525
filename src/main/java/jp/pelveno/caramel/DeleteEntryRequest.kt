/*
 * Serializable request to delete an entry, carrying the path, file and parent ids, an etag and a
 * descendants-confirmation flag, with snake_case JSON keys.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteEntryRequest(
    @SerialName("request_id") val requestId:String,
    val context:AccessContext,
    val path:List<String>,
    @SerialName("file_id") val fileId:String,
    @SerialName("parent_id") val parentId:String,
    val etag:String,
    @SerialName("confirm_descendants") val confirmDescendants:Boolean,
    @SerialName("operation_id") val operationId:String
)
