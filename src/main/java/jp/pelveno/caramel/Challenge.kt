/*
 * Serializable challenge record whose snake_case JSON keys challenge_id and expires_at map onto
 * camelCase properties.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Challenge(
    @SerialName("challenge_id")
    val challengeId: String,
    val nonce: String,
    @SerialName("expires_at")
    val expiresAt: Long
)
