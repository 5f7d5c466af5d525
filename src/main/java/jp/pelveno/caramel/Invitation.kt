/*
 * Invitation record serialized under snake_case keys; none of its four fields has a default, so
 * decoding input that lacks any key fails.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Invitation(
    @SerialName("invitation_id")
    val invitationId: String,
    @SerialName("expires_at")
    val expiresAt: Long,
    @SerialName("delivery_key")
    val deliveryKey: String,
    @SerialName("delivery_status")
    val deliveryStatus: String,
)
