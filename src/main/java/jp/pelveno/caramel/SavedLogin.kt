/*
 * Holds four serialized strings; as a plain class rather than a data class, it has no value-based
 * equals, hashCode, toString or copy.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable
class SavedLogin(
  val accountId: String,
  val refreshToken: String,
  val origin: String,
  val clientId: String
)
