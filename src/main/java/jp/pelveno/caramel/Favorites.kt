/*
 * Models a serializable favorites payload of folders, with access context, request id and schema
 * version.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties use snake_case serial names; the others are serialized under their own names.
 */
@Serializable
data class Favorites(
  @SerialName("schema_version") val schemaVersion: Int,
  @SerialName("request_id") val requestId: String,
  val context: AccessContext,
  val items: List<FavoriteFolder>,
)
