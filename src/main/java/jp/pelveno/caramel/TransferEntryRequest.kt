/*
 * Carries, as a kotlinx.serialization data class, a source entry's ID, parent ID and entity tag,
 * plus a destination parent path, parent ID and name, an operation ID and a mode string.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields marked SerialName use snake_case keys; path, context and mode keep their property names.
 */
@Serializable
internal data class TransferEntryRequest(
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val path: List<String>,
    @SerialName("source_id") val sourceId: String,
    @SerialName("source_parent_id") val sourceParentId: String,
    @SerialName("source_etag") val sourceEtag: String,
    @SerialName("destination_parent_path") val destinationParentPath: List<String>,
    @SerialName("destination_parent_id") val destinationParentId: String,
    @SerialName("destination_name") val destinationName: String,
    @SerialName("operation_id") val operationId: String,
    val mode: String,
)
