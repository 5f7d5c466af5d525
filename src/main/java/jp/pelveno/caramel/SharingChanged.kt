/*
 * Serializable record of a sharing-change result, with snake_case JSON keys for the version and
 * request id.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharingChanged(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val changed: Boolean,
)
