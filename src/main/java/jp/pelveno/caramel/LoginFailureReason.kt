/*
 * Categories that a LoginFailure sorts its cause into, each with its own message.
 */
package jp.pelveno.caramel

enum class LoginFailureReason {
	RESPONSE,
	LISTENER,
	TLS,
	NETWORK,
	TIMEOUT,
	SERVICE,
	UNKNOWN,
	INVITATION_REQUIRED,
	INVITATION_UNAVAILABLE,
	EMAIL_MISMATCH,
	ACCESS_DENIED,
	CHALLENGE_INVALID,
	AUTH_REQUIRED,
}
