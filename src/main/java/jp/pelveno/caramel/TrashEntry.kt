/*
 * Holds one trash item for JSON through kotlinx.serialization, mapping snake_case keys onto
 * shorter property names.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any key is missing or null, since no property is nullable or defaulted;
 * deletedAt stays unparsed text.
 */
@Serializable
data class TrashEntry(
    @SerialName("trash_id") val id: String,
    val name: String,
    @SerialName("original_location") val location: String,
    @SerialName("deleted_at") val deletedAt: String,
    @SerialName("item_token") val token: String,
    @SerialName("can_operate") val canOperate: Boolean,
)
