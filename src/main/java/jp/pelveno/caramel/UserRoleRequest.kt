/*
 * Serializable request of four required strings; JSON keys target_id and expected_role map to
 * camelCase, others unchanged.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserRoleRequest(
    val email: String,
    @SerialName("target_id") val targetId: String,
    @SerialName("expected_role") val expectedRole: String,
    val role: String,
)
