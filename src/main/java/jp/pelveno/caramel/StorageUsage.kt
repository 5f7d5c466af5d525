/*
 * Serializable storage usage report tagged with schema version, request id and access context; the
 * used, total and free counts may each be null.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StorageUsage(
    @SerialName("schema_version") val schema: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val used: Long?,
    val total: Long?,
    val free: Long?,
)
