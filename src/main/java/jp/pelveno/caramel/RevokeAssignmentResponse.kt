/*
 * Holds one Boolean, revoked, which kotlinx.serialization encodes and decodes under that same key.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable
data class RevokeAssignmentResponse(
  val revoked: Boolean
)
