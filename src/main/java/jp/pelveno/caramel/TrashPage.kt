/*
 * Models one serializable page of trash entries, with request metadata and a nullable next-page
 * cursor.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrashPage(
    @SerialName("schema_version")
    val schema: Int,
    @SerialName("request_id")
    val requestId: String,
    val context: AccessContext,
    val items: List<TrashEntry>,
    val snapshot: String,
    val total: Int,
    @SerialName("next_cursor")
    val next: String?,
)
