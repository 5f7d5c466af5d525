/*
 * Models a page of drive events for JSON, mapping snake_case keys to properties.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so every key is required when decoding.
 */
@Serializable
data class ActivityPage(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val events: List<DriveEvent>,
    val cursor: Long,
    val more: Boolean,
    val enabled: Boolean,
    val reset: Boolean
)
