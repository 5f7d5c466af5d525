/*
 * Wraps any exception from a login stage in a LoginFailure that sorts it into a reason, and turns
 * that reason into a Japanese message for the user. loginStage runs one stage, peels
 * ExecutionException and CompletionException layers, and rethrows the real cause as a LoginFailure
 * tagged with that stage. loginFailureMessage then picks the text, inserting the stage label for
 * the TLS, response, network, timeout and unknown reasons. desktopUserAgent builds the client's
 * User-Agent from the packaged version.
 */
package jp.pelveno.caramel

import java.io.IOException
import java.net.http.HttpTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import kotlinx.serialization.SerializationException

class LoginFailure(
    val stage: LoginStage,
    cause: Exception,
) : RuntimeException(stage.name, cause) {
    /**
     * Branches are tried in order, so an ApiError code wins over the type checks, and codes not
     * listed fall to UNKNOWN. I/O and security errors count as LISTENER only in the LISTENER
     * stage, so an IOException in TOKEN gives NETWORK.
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
        cause is IOException || cause is SecurityException ->
            if (stage == LoginStage.LISTENER) LoginFailureReason.LISTENER else LoginFailureReason.NETWORK

        else -> LoginFailureReason.UNKNOWN
    }

    /**
     * Stage and reason are lowercased, so TOKEN with TIMEOUT gives "token/timeout".
     */
    val diagnosticCode: String
        get() = "${stage.name.lowercase()}/${reason.name.lowercase()}"
}

internal inline fun <T> loginStage(
	stage: LoginStage,
	action: () -> T,
): T = try {
	action()
} catch (error: Exception) {
	// Unwrap execution/completion wrappers to reach the real cause.
	var cause: Throwable = error
	// Only wrappers with a non-null cause are peeled, so a wrapper without a cause is itself
	// reported.
	while ((cause is ExecutionException || cause is CompletionException) &&
		cause.cause != null
	) {
		cause = cause.cause!!
	}
	// Interruption, cancellation and an existing LoginFailure pass through unchanged, so nested
	// stages keep the innermost stage; a cause that is not an Exception is rethrown as is.
	when (cause) {
		is InterruptedException, is CancellationException, is LoginFailure -> throw cause
		is Exception -> throw LoginFailure(stage, cause)
		else -> throw cause
	}
}

internal fun loginFailureMessage(failure: LoginFailure): String = when (failure.reason) {
	LoginFailureReason.INVITATION_REQUIRED -> "利用登録を確認できません。管理者にメールアドレスの登録状況をご確認ください。"
	LoginFailureReason.INVITATION_UNAVAILABLE -> "招待が確認できません。管理者に招待状況を確認してください。"
	LoginFailureReason.EMAIL_MISMATCH -> "招待されたメールアドレスのGoogleアカウントでログインしてください。"
	LoginFailureReason.ACCESS_DENIED -> "このアカウントは現在利用できません。管理者に確認してください。"
	LoginFailureReason.CHALLENGE_INVALID -> "認証の有効期限が切れました。もう一度お試しください。"
	LoginFailureReason.AUTH_REQUIRED -> "Google認証を確認できませんでした。もう一度お試しください。"
	LoginFailureReason.LISTENER -> "この端末で認証結果を受け取る準備ができませんでした。アプリを開き直してお試しください。"
	LoginFailureReason.TLS -> "${failure.stage.label}で安全な接続を確立できませんでした。Windowsの日付と時刻、通信環境を確認してください。"
	LoginFailureReason.RESPONSE -> "${failure.stage.label}の応答を確認できませんでした。もう一度お試しください。"
	LoginFailureReason.NETWORK -> "${failure.stage.label}中に通信できませんでした。インターネット接続を確認して、もう一度お試しください。"
	LoginFailureReason.TIMEOUT -> "${failure.stage.label}の待ち時間が過ぎました。もう一度ログインしてください。"
	LoginFailureReason.SERVICE -> "認証サービスが混み合っています。少し待ってからもう一度お試しください。"
	LoginFailureReason.UNKNOWN -> "${failure.stage.label}を完了できませんでした。もう一度お試しください。"
}

internal fun desktopUserAgent(
	version: String? = System.getProperty("jpackage.app-version"),
): String {
	// The whole string must be three dot-separated groups of one to six digits, so "1.2.3" gives
	// "Caramel/1.2.3", while null or "1.2" gives "Caramel/development".
	val appVersion = version?.takeIf { it.matches(Regex("""[0-9]{1,6}\.[0-9]{1,6}\.[0-9]{1,6}""")) }
		?: "development"
	return "Caramel/$appVersion"
}
