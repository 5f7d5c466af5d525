/*
 * Holds the parameters of one transfer as a kotlinx-serializable value, with several properties
 * mapped to snake_case key names.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The last three nullable fields default to null, so decoding succeeds when their keys are
 * missing; every other field has no default and must be present in the input.
 */
@Serializable
data class TransferSpec(
    @SerialName("operation_id") val operationId: String,
    val context: AccessContext,
    val operation: String,
    val path: List<String>,
    val size: Long,
    @SerialName("source_id") val sourceId: String,
    @SerialName("source_version") val sourceVersion: String,
    @SerialName("destination_parent_id") val destinationParentId: String,
    @SerialName("parent_operation_id") val parentOperationId: String? = null,
    @SerialName("staging_root") val stagingRoot: String? = null,
    @SerialName("local_destination") val localDestination: String? = null,
)
