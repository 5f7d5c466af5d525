/*
 * Holds a serializable request record whose requestId, parentId and operationId fields use
 * snake_case keys when serialized.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * None of the six properties has a default, so decoding fails if any key is missing.
 */
@Serializable
data class CreateFolderRequest(
    @SerialName("request_id")
    val requestId: String,
    val context: AccessContext,
    val path: List<String>,
    @SerialName("parent_id")
    val parentId: String,
    val name: String,
    @SerialName("operation_id")
    val operationId: String,
)
