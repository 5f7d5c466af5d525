/*
 * Holds the tokens, expiry and profile from a completed login.
 */
package jp.pelveno.caramel

class LoginSession(
	val idToken: String,
	val refreshToken: String?,
	val expiresAt: Long,
	val profile: Profile,
)
