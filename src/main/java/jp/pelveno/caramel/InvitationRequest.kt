/*
 * Serializable request carrying an invitation's email, role and optional assignment.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable
data class InvitationRequest(
    val email: String,
    val role: String = "user",
    val assignment: InvitationAssignment? = null,
)
