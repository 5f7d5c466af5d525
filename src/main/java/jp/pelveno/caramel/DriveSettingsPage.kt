/*
 * Models one drive settings page as serializable data: the request identity, an access context,
 * admin and permission flags, a snapshot string, field definitions, string-keyed records and a
 * details map.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case JSON keys to these properties, and since no property has a default,
 * decoding fails whenever any key is absent.
 */
@Serializable
data class DriveSettingsPage(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val section: String,
    @SerialName("target_uid") val targetUid: String,
    @SerialName("is_admin") val isAdmin: Boolean,
    val writable: Boolean,
    @SerialName("security_ready") val securityReady: Boolean,
    val snapshot: String,
    val fields: List<SettingField>,
    val records: List<Map<String, String>>,
    val details: Map<String, String>
)
