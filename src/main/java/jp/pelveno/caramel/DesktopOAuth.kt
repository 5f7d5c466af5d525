package jp.pelveno.caramel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

class DesktopOAuth(
    private val service: ApiClient,
    private val settings: ConnectionSettings,
    private val tokenEndpoint: URI = URI.create("https://oauth2.googleapis.com/token"),
    private val callbackTimeout: Duration = Duration.ofMinutes(5),
) {
    init {
        // Only Google's endpoint or a plain loopback endpoint for a local service is accepted.
        val localTokenEndpoint = settings.localService &&
            tokenEndpoint.scheme == "http" &&
            tokenEndpoint.host == "127.0.0.1" &&
            tokenEndpoint.port > 0 &&
            tokenEndpoint.path == "/token" &&
            tokenEndpoint.userInfo == null &&
            tokenEndpoint.rawQuery == null &&
            tokenEndpoint.rawFragment == null
        require(tokenEndpoint == URI.create("https://oauth2.googleapis.com/token") || localTokenEndpoint)
    }
    private val random = SecureRandom()
    /**
     * Redirects are never followed, so a 3xx reply from the endpoint is not chased elsewhere;
     * requestToken then rejects it as a non-200 status.
     */
    private val tokenClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /**
     * Blocks the caller until the browser round trip and token exchange finish, the callback times
     * out, or a stage throws. Each step runs inside loginStage with its own stage tag.
     */
    fun signIn(
        invitationId: String? = null,
        onProgress: (LoginStep, URI?) -> Unit = { _, _ -> },
        openBrowser: (URI) -> Unit = { openLoginBrowser(it) },
    ): LoginSession {
        onProgress(LoginStep.PREPARING, null)
        val challenge = loginStage(LoginStage.CHALLENGE) {
            service.challenge(invitationId)
        }
        val server = loginStage(LoginStage.LISTENER) {
            // Port 0 lets the OS pick a free port; the chosen port is read back into the redirect
            // URI.
            HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4)
        }
        // Daemon threads keep these executors from holding the JVM open if shutdown is skipped.
        val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "caramel-oauth-loopback").apply { isDaemon = true }
        }
        val browserExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "caramel-oauth-browser").apply { isDaemon = true }
        }
        val callback = CompletableFuture<String>()
        // Serializes onProgress between the browser thread and the caller. Once the callback is
        // done, the browser thread no longer reports, so its late step cannot follow VERIFYING.
        val progressGuard = Any()
        // 24 random bytes give 32 base64url characters, state gets 43, and the 64-byte verifier
        // gets 86, inside PKCE's 43 to 128 range.
        val path = "/oauth/callback/${randomValue(24)}"
        val redirect = "http://127.0.0.1:${server.address.port}$path"
        val state = randomValue(32)
        val verifier = randomValue(64)
        // PKCE S256 challenge derived from the verifier
        val challengeValue = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
        )
        // The handler executor is set before start, so callback requests run on the single
        // loopback thread.
        server.executor = executor
        server.createContext(path) { exchange -> receive(exchange, path, state, callback) }
        try {
            loginStage(LoginStage.LISTENER) {
                server.start()
            }
            val parameters = mapOf(
                "client_id" to settings.clientId,
                "redirect_uri" to redirect,
                "response_type" to "code",
                "scope" to "openid email profile",
                "state" to state,
                "nonce" to challenge.nonce,
                "code_challenge" to challengeValue,
                "code_challenge_method" to "S256",
                "access_type" to "offline",
                "prompt" to "consent select_account",
                "hl" to "ja",
            )
            // form encodes spaces as '+', so the scope becomes openid+email+profile.
            val authorization = URI.create("https://accounts.google.com/o/oauth2/v2/auth?${form(parameters)}")
            onProgress(LoginStep.OPENING_BROWSER, authorization)
            // The browser is opened off the calling thread, so a slow or blocking openBrowser does
            // not delay the callback wait. shutdownNow in finally interrupts it, and it then
            // returns silently.
            browserExecutor.submit {
                val next = try {
                    openBrowser(authorization)
                    LoginStep.WAITING_FOR_BROWSER
                } catch (_: InterruptedException) {
                    return@submit
                } catch (_: Exception) {
                    LoginStep.BROWSER_UNAVAILABLE
                }
                synchronized(progressGuard) {
                    if (!callback.isDone) onProgress(next, authorization)
                }
            }
            val code = loginStage(LoginStage.CALLBACK) {
                // This throws TimeoutException if no accepted callback arrives in time. A callback
                // completed exceptionally by receive surfaces here as an ExecutionException.
                callback.get(callbackTimeout.toMillis(), TimeUnit.MILLISECONDS)
            }
            synchronized(progressGuard) { onProgress(LoginStep.VERIFYING, null) }
            val tokens = loginStage(LoginStage.TOKEN) {
                exchange(code, verifier, redirect)
            }
            val profile = loginStage(LoginStage.PROFILE) {
                service.login(challenge.challengeId, tokens.idToken)
            }
            return LoginSession(
                tokens.idToken,
                tokens.refreshToken,
                System.currentTimeMillis() / 1000 + tokens.expiresIn,
                profile,
            )
        } finally {
            // Cancelling under the guard makes the browser thread see isDone and stay quiet after
            // signIn returns or fails.
            synchronized(progressGuard) { callback.cancel(true) }
            browserExecutor.shutdownNow()
            server.stop(0)
            executor.shutdownNow()
        }
    }

    /**
     * Runs on the loopback executor for every request to the callback path and always answers with
     * a small HTML page.
     */
    private fun receive(
        exchange: HttpExchange,
        expectedPath: String,
        expectedState: String,
        callback: CompletableFuture<String>,
    ) {
        // The Host header must be exactly one value equal to this address, so "localhost:port" or
        // a duplicated header is rejected.
        val expectedAuthority = "127.0.0.1:${exchange.localAddress.port}"
        val query = exchange.requestURI.rawQuery.orEmpty()
        // Only a bodiless loopback GET on the exact callback path and host is considered.
        val valid = exchange.requestMethod == "GET" &&
            exchange.requestURI.rawPath == expectedPath &&
            exchange.remoteAddress.address.isLoopbackAddress &&
            exchange.requestHeaders["Host"] == listOf(expectedAuthority) &&
            exchange.requestHeaders["Content-Length"].orEmpty().all { it == "0" } &&
            exchange.requestHeaders["Transfer-Encoding"] == null &&
            query.length <= 8_192 &&
            !callback.isDone
        val fields = if (valid) parseQuery(query) else null
        val state = fields?.get("state")
        val stateAccepted = state != null &&
            MessageDigest.isEqual(state.toByteArray(Charsets.UTF_8), expectedState.toByteArray(Charsets.UTF_8))
        val code = fields?.get("code")
        val accepted = stateAccepted &&
            fields?.get("error") == null &&
            code != null &&
            code.length in 1..4_096 &&
            code.none { it.code < 0x20 }
        val html = buildString {
            append("<!doctype html><html lang=\"ja\"><meta charset=\"utf-8\"><title>Caramel</title><p>")
            append(if (accepted) "認証結果を受け取りました。Caramelに戻ってください。" else "認証を完了できませんでした。Caramelでやり直してください。")
            append("</p></html>")
        }.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders["Content-Type"] = "text/html; charset=utf-8"
        exchange.responseHeaders["Cache-Control"] = "no-store"
        exchange.responseHeaders["Content-Security-Policy"] = "default-src 'none'"
        try {
            exchange.sendResponseHeaders(if (accepted) 200 else 400, html.size.toLong())
            exchange.responseBody.use { it.write(html) }
        } finally {
            // Released only once the answer page is written: signIn stops this server as it returns.
            if (accepted) {
                callback.complete(code)
            } else if (stateAccepted && fields?.get("error") != null) {
                callback.completeExceptionally(ApiError("auth_required"))
            }
        }
    }

    /**
     * Returns null for any part without '=', a repeated key or a malformed percent escape. For
     * example, "code=a&code=b" and "state=x&flag" both give null, and an empty query splits into
     * one empty part and also gives null.
     */
    private fun parseQuery(query: String): Map<String, String>? {
        val result = linkedMapOf<String, String>()
        return try {
            query.split('&').forEach { part ->
                val pieces = part.split('=', limit = 2)
                if (pieces.size != 2) return null
                val key = URLDecoder.decode(pieces[0], Charsets.UTF_8)
                val value = URLDecoder.decode(pieces[1], Charsets.UTF_8)
                if (result.putIfAbsent(key, value) != null) return null
            }
            result
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun exchange(code: String, verifier: String, redirect: String): TokenResponse {
        val values = buildMap {
            put("client_id", settings.clientId)
            put("code", code)
            put("code_verifier", verifier)
            put("redirect_uri", redirect)
            put("grant_type", "authorization_code")
            // client_secret is sent only when the settings provide one.
            settings.clientSecret?.let { put("client_secret", it) }
        }
        return requestToken(values)
    }

    fun refresh(previous: LoginSession): LoginSession {
        // A session without a refresh token fails without any network call.
        val refreshToken = previous.refreshToken ?: throw ApiError("auth_required")
        return restore(previous.profile.accountId, refreshToken)
    }

    fun restore(accountId: String, refreshToken: String): LoginSession {
        val values = buildMap {
            put("grant_type", "refresh_token")
            put("client_id", settings.clientId)
            put("refresh_token", refreshToken)
            settings.clientSecret?.let { put("client_secret", it) }
        }
        val tokens = requestToken(values)
        val profile = service.me(tokens.idToken)
        // Rejects a token that belongs to another account than the one being restored.
        if (profile.accountId != accountId) throw ApiError("auth_required")
        return LoginSession(
            tokens.idToken,
            tokens.refreshToken ?: refreshToken,
            System.currentTimeMillis() / 1000 + tokens.expiresIn,
            profile,
        )
    }

    private fun requestToken(values: Map<String, String>): TokenResponse {
        val request = HttpRequest.newBuilder(tokenEndpoint)
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form(values)))
            .build()
        val response = tokenClient.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // One byte past the limit is read to detect oversized responses.
        val body = response.body().use { it.readNBytes(65_537) }
        // Rate limiting and server errors are checked before the size limit, so an oversized 503
        // body still maps to try_later.
        if (response.statusCode() == 429 || response.statusCode() >= 500) {
            throw ApiError("try_later")
        }
        // Every other non-200 status, including redirects, means the grant was refused.
        if (response.statusCode() != 200 || body.size > 65_536) {
            throw ApiError("auth_required")
        }
        val decoded = verifyUniqueJsonKeys(decodeUtf8Strict(body))
        val token = googleJson.decodeFromString(TokenResponse.serializer(), decoded)
        val tokenTypeAllowed = token.tokenType.lowercase() == "bearer"
        // Lifetimes must be between one second and one day (86,400 s).
        val expiryAllowed = token.expiresIn in 1..86_400
        val tokenVisibleASCII = sequenceOf(token.idToken, token.accessToken, token.refreshToken)
            .filterNotNull()
            .all { value -> value.length in 1..16_384 && value.all { it.code in 0x21..0x7e } }
        if (!tokenTypeAllowed || !expiryAllowed || !tokenVisibleASCII) throw ContractError()
        return token
    }

    private fun randomValue(size: Int): String {
        val bytes = ByteArray(size)
        random.nextBytes(bytes)
        // The encoded length is ceil(4n/3) with no padding, using only URL-safe characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * Entries are joined in map iteration order, and keys and values are encoded with UTF-8 form
     * encoding.
     */
    private fun form(values: Map<String, String>): String =
        values.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, Charsets.UTF_8)}=${URLEncoder.encode(value, Charsets.UTF_8)}"
        }
}
