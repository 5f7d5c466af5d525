package jp.pelveno.caramel

import java.io.IOException
import java.net.http.HttpTimeoutException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import kotlinx.serialization.SerializationException

class LoginFailure(
    val stage: LoginStage,
    cause: Exception,
) : RuntimeException(stage.name, cause) {
    /**
     * Checks run top-down, so order matters: a subclass must be matched before any broader type it
     * extends, and anything unmatched maps to UNKNOWN.
     */
    val reason = when {
        cause is ApiError ->
            when (cause.code) {
                "invitation_required" -> LoginFailureReason.INVITATION_REQUIRED
                "auth_required" -> LoginFailureReason.AUTH_REQUIRED
                "invitation_unavailable" -> LoginFailureReason.INVITATION_UNAVAILABLE
                "challenge_invalid" -> LoginFailureReason.CHALLENGE_INVALID
                "access_denied" -> LoginFailureReason.ACCESS_DENIED
                "try_later" -> LoginFailureReason.SERVICE
                "invalid_response" -> LoginFailureReason.RESPONSE
                "network" -> LoginFailureReason.NETWORK
                "email_mismatch" -> LoginFailureReason.EMAIL_MISMATCH
                else -> LoginFailureReason.UNKNOWN
            }

        cause is ContractError || cause is SerializationException -> LoginFailureReason.RESPONSE
        cause is SSLException -> LoginFailureReason.TLS
        cause is TimeoutException || cause is HttpTimeoutException -> LoginFailureReason.TIMEOUT
        // The same I/O or security error means LISTENER while the listener is being set up and
        // NETWORK at every other stage.
        cause is IOException || cause is SecurityException ->
            if (stage == LoginStage.LISTENER) LoginFailureReason.LISTENER else LoginFailureReason.NETWORK

        else -> LoginFailureReason.UNKNOWN
    }

    /**
     * Lowercased "stage/reason", e.g. TOKEN with TIMEOUT gives "token/timeout".
     */
    val diagnosticCode: String
        get() = "${stage.name.lowercase()}/${reason.name.lowercase()}"
}
