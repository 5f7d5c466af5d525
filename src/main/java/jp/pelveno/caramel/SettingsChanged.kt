/*
 * Serializable record of a settings-change result, with snake_case keys for the schema version and
 * request id.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks a secrets key yields an empty map instead of failing.
 */
@Serializable data class SettingsChanged(@SerialName("schema_version") val schemaVersion: Int, @SerialName("request_id") val requestId: String, val context: AccessContext, val changed: Boolean, val secrets: Map<String,String> = emptyMap())
