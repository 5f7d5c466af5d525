/*
 * Serializable pairing of an AccessContext with a request id; the id's serialized key is
 * request_id rather than requestId.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RootRequest(
  @SerialName("request_id") val requestId: String,
  val context: AccessContext
)
