/*
 * Serializable request payload carrying an access context, a folder id, a path, and an optional
 * cursor and snapshot id.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case keys map through SerialName; cursor and snapshotId default to null, so input may omit
 * them.
 */
@Serializable
data class ListRequest(
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    @SerialName("folder_id") val folderId: String,
    val path: List<String>,
    val cursor: String? = null,
    @SerialName("snapshot_id") val snapshotId: String? = null,
)
