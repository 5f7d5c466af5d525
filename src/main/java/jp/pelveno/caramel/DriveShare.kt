/*
 * Holds one share record decoded from JSON by kotlinx.serialization; @SerialName maps the
 * snake_case keys onto camelCase properties.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding throws when any of these keys is missing.
 */
@Serializable
data class DriveShare(
  val id: String,
  @SerialName("share_type") val shareType: Int,
  val recipient: String,
  @SerialName("display_name") val displayName: String,
  val permissions: Int,
  val label: String,
  val url: String,
  @SerialName("password_protected") val passwordProtected: Boolean,
  val expiration: String,
  @SerialName("can_edit") val canEdit: Boolean,
)
