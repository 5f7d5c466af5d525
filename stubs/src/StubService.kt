/*
 * Stand-in for the Caramel service and for Google sign-in, for local runs and tests only. It keeps
 * all state in memory (seeded at start), listens on 127.0.0.1 only and answers the calls the
 * desktop client makes, in the shapes its contract checks accept.
 */
package jp.pelveno.caramel.stub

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
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** An error answer: the status and the `{"code": …}` the client maps. */
class Fail(val status: Int, val code: String) : Exception(code)

fun fail(status: Int, code: String): Nothing = throw Fail(status, code)

/** Turns plain Kotlin values (maps, lists, strings, numbers) into JSON. */
fun j(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(value.map(::j))
    else -> error("not JSON: $value")
}

fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to j(it.second) })
fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.str(key: String): String = s(key) ?: fail(400, "invalid_input")
fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: fail(400, "invalid_input")
fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: fail(400, "invalid_input")
fun JsonObject.path(key: String = "path"): List<String> =
    (this[key] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull ?: fail(400, "invalid_input") } ?: fail(400, "invalid_input")
fun JsonObject.part(key: String): JsonObject = this[key] as? JsonObject ?: fail(400, "invalid_input")

val random = SecureRandom()
fun token(bytes: Int = 24): String = ByteArray(bytes).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
fun sha256(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** One call being served: its body as JSON and the account its bearer names. */
class Call(val exchange: HttpExchange, val raw: ByteArray, val grant: Grant?, val user: User?) {
    val body: JsonObject by lazy {
        if (raw.isEmpty()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(raw.decodeToString()).jsonObject }.getOrElse { fail(400, "invalid_input") }
    }
    val me: User get() = when {
        grant == null -> fail(401, "auth_required")
        user?.status == "registered" -> user
        user?.status == "disabled" -> fail(403, "access_denied")
        else -> fail(401, "auth_required")
    }
    fun admin(): User = me.also { if (it.role != "admin") fail(403, "access_denied") }

    /** The envelope every file, sharing and settings answer starts with. */
    fun echo(vararg pairs: Pair<String, Any?>) =
        obj("schema_version" to 1, "request_id" to body.str("request_id"), "context" to body.part("context"), *pairs)
}

class StubService private constructor(private val server: HttpServer, val state: StubState) {
    val origin: String get() = "http://127.0.0.1:${server.address.port}"
    fun stop() = server.stop(0)

    companion object {
        fun start(port: Int = 8765): StubService {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16)
            val service = StubService(server, StubState())
            server.createContext("/") { exchange -> exchange.use { service.serve(it) } }
            server.executor = java.util.concurrent.Executors.newFixedThreadPool(4) { Thread(it, "caramel-stub").apply { isDaemon = true } }
            server.start()
            return service
        }
    }

    private fun serve(exchange: HttpExchange) {
        val raw = exchange.requestBody.readBytes()
        val route = "${exchange.requestMethod} ${exchange.requestURI.rawPath}"
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, answer) = try {
            when (route) {
                "GET /health" -> 200 to obj("status" to "ok")
                "POST /token" -> synchronized(state) { 200 to state.token(form(raw.decodeToString())) }
                "GET /signin" -> return signInPage(exchange)
                else -> synchronized(state) {
                    val grant = bearer?.let { state.bearer(it) }
                    val call = Call(exchange, raw, grant, grant?.let { state.userByEmail(it.email) })
                    try {
                        (200 to route(call, route)).also { state.audit(call, route, null) }
                    } catch (failure: Fail) {
                        state.audit(call, route, failure.code)
                        throw failure
                    }
                }
            }
        } catch (failure: Fail) {
            // Any failure on the token route also comes back as {"code": …}, unlike the token
            // endpoint of OAuth 2.0 and Google, which answers errors as {"error": …}.
            failure.status to obj("code" to failure.code)
        } catch (failure: Exception) {
            500 to obj("code" to "upstream_failed")
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders["Content-Type"] = "application/json; charset=utf-8"
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(call: Call, route: String): JsonObject {
        val s = state
        val path = route.substringAfter(' ')
        Regex("POST /v1/invitations/([A-Za-z0-9_-]+)/resend").matchEntire(route)?.let { return s.resend(call, it.groupValues[1]) }
        Regex("POST /v1/assignments/([A-Za-z0-9_-]+)/revoke").matchEntire(route)?.let { return s.revoke(call, it.groupValues[1]) }
        Regex("GET /v1/feedback/(.+)").matchEntire(route)?.let { return s.feedbackStatus(call, URLDecoder.decode(it.groupValues[1], Charsets.UTF_8)) }
        if (route == "GET /v1/admin/users") return s.directory(call)
        return when (route) {
            "POST /v1/auth/challenges" -> s.challenge(call)
            "POST /v1/auth/login" -> s.login(call)
            "POST /v1/auth/logout" -> s.logout(call)
            "GET /v1/me" -> s.profile(call.me)
            "POST /v1/invitations" -> s.invite(call)
            "POST /v1/admin/invitations/assignment" -> s.pendingAssignment(call)
            "POST /v1/admin/invitations/lookup" -> s.invitationOf(call)
            "POST /v1/admin/users/lookup" -> s.lookupUser(call)
            "POST /v1/admin/users/lifecycle" -> s.lifecycle(call, call.body)
            "POST /v1/admin/users/role" -> s.role(call, call.body)
            "GET /v1/admin/connections" -> s.connections(call)
            "POST /v1/assignments" -> s.assign(call)
            "POST /v1/system/audit/access", "POST /v1/system/audit/list", "POST /v1/system/audit/export" -> s.auditRoute(call, path.substringAfterLast('/'))
            "POST /v1/feedback" -> s.feedback(call)
            "GET /v1/ai/capabilities" -> s.aiCapabilities(call)
            "POST /v1/ai/actions" -> s.aiAction(call)
            "POST /v1/ai/inspect" -> s.aiInspect(call)
            "POST /v1/ai/images" -> s.aiImages(call)
            "POST /v1/settings" -> s.settings(call)
            "POST /v1/settings/change" -> s.settingsChange(call)
            "POST /v1/settings/search", "POST /v1/files/sharing/search", "POST /v1/files/acl/search" -> s.candidates(call)
            else -> if (route.startsWith("POST /v1/files/") || route.startsWith("POST /v1/favorites/") || route == "POST /v1/activity") {
                s.drive(call, path.removePrefix("/v1/"))
            } else fail(404, "not_found")
        }
    }

    /**
     * Finishes the browser step of sign-in without Google: takes the authorization URL the program
     * shows and an account's email, and calls the program's redirect_uri with a code and the state.
     */
    private fun signInPage(exchange: HttpExchange) {
        // This page stands in for Google's authorization page: no password or consent screen is
        // shown, and any listed account can be chosen by pasting the authorization URL.
        val query = form(exchange.requestURI.rawQuery.orEmpty())
        val url = query["url"].orEmpty()
        val account = query["account"].orEmpty()
        val message = if (url.isEmpty() || account.isEmpty()) null else try {
            val redirect = synchronized(state) { state.authorize(url, account) }
            // Here the stub itself sends the GET to the program's redirect_uri and shows the
            // program's answer with tags stripped, whereas Google redirects the user's browser to
            // that address.
            val answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(redirect).GET().build(), HttpResponse.BodyHandlers.ofString())
            "sign-in finished for $account (program answered ${answer.statusCode()}: ${answer.body().replace(Regex("<[^>]*>"), "")})"
        } catch (failure: Exception) {
            "sign-in failed: ${failure.message ?: "${failure.javaClass.simpleName}, the program's callback gave no answer page"}"
        }
        // Only accounts kept in memory and not disabled are offered, where Google would let any
        // Google account sign in.
        val accounts = synchronized(state) { state.users.filter { it.status != "disabled" }.joinToString("") { "<option>${it.email}</option>" } }
        val html = ("<!doctype html><meta charset=utf-8><title>Caramel stand-in sign-in</title>" +
            (message?.let { "<p>$it</p>" } ?: "") +
            "<form><p>Login page URL (「ログインページをコピー」):<br><input name=url size=100></p>" +
            "<p>Account: <select name=account>$accounts</select> <button>Sign in</button></p></form>").toByteArray()
        exchange.responseHeaders["Content-Type"] = "text/html; charset=utf-8"
        exchange.sendResponseHeaders(if (message?.startsWith("sign-in failed") == true) 400 else 200, html.size.toLong())
        exchange.responseBody.write(html)
    }
}

fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
}

fun formOf(values: Map<String, String>) = values.entries.joinToString("&") {
    "${URLEncoder.encode(it.key, Charsets.UTF_8)}=${URLEncoder.encode(it.value, Charsets.UTF_8)}"
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("stub.port")?.toInt() ?: 8765
    val service = StubService.start(port)
    // An optional second argument: the lifetime of the tokens it issues, in seconds.
    args.getOrNull(1)?.let { service.state.tokenSeconds = it.toLong() }
    println("Caramel stand-in on ${service.origin}; finish sign-in at ${service.origin}/signin")
    Thread.currentThread().join()
}
