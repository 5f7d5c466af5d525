/*
 * Serializable record pairing an email with an invitation assignment that may be null.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable
data class PendingAssignmentRequest(
    val email: String,
    val assignment: InvitationAssignment?,
)
