/*
 * Stand-in state of the Caramel service (local runs and tests only): accounts, sign-in grants,
 * invitations, drive assignments, the audit log, feedback and the AI relay, kept in memory and
 * seeded with one admin and one user.
 */
package jp.pelveno.caramel.stub

import java.net.URI
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class ScopeRec(val scopeId: String, val connectionId: String, val connectionGeneration: String, var assignment: Long, var targetUid: String, var displayName: String, var accessMode: String)

class User(val email: String, var accountId: String?, var displayName: String, var role: String, var status: String) {
    val scopes = mutableListOf<ScopeRec>()
    val roleTarget = "pending-" + token(9).replace('-', 'x').replace('_', 'y')
    var version = 0L
    val lifecycleVersion get() = sha256("$email/$status/$role/$version")
    fun context(scope: ScopeRec) = obj(
        "account_id" to accountId, "connection_id" to scope.connectionId, "scope_id" to scope.scopeId,
        "connection_generation" to scope.connectionGeneration, "assignment_generation" to scope.assignment.toString(),
    )
    fun scopeJson(scope: ScopeRec) = obj("context" to context(scope), "display_name" to scope.displayName, "access_mode" to scope.accessMode)
}

class Grant(val email: String, val nonce: String?, val expires: Long)
class Code(val clientId: String, val redirect: String, val challenge: String, val email: String, val nonce: String?)
class LoginChallenge(val nonce: String, val expires: Long, val invitationId: String?, var used: Boolean = false)
class InvitationRec(val id: String, val email: String, val role: String, var expiresAt: Long, var deliveryKey: String, var status: String = "sent") {
    fun json() = obj("invitation_id" to id, "expires_at" to expiresAt, "delivery_key" to deliveryKey, "delivery_status" to status)
}

class StubState {
    val connections = mapOf("conn-main" to "1")
    val users = mutableListOf<User>()
    private var counter = 0L
    fun next(prefix: String) = "$prefix${++counter}"
    private val codes = mutableMapOf<String, Code>()
    private val grants = mutableMapOf<String, Grant>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val challenges = mutableMapOf<String, LoginChallenge>()
    private val invitations = mutableListOf<InvitationRec>()
    private val auditLog = mutableListOf<JsonObject>()
    private val feedbacks = mutableMapOf<String, Pair<String, JsonObject>>()
    val drives = mutableMapOf<String, Drive>()
    val tickets = mutableMapOf<String, Upload>()
    val operationsDone = mutableMapOf<String, JsonObject>()
    val favorites = mutableMapOf<String, MutableList<String>>()
    val settingsStore = mutableMapOf<String, SettingsSection>()
    /** Lifetime of the id tokens issued from now on, in seconds (tests shorten it to see a refresh). */
    var tokenSeconds = 3600L

    init {
        users += User("admin@caramel.test", "acct-admin", "管理 花子", "admin", "registered").apply {
            scopes += ScopeRec(next("sc"), "conn-main", "1", 1, "hanako", "花子のドライブ", "write")
            scopes += ScopeRec(next("sc"), "conn-main", "1", 1, "team", "チーム共有", "write")
        }
        users += User("user@caramel.test", "acct-user", "利用 太郎", "user", "registered").apply {
            scopes += ScopeRec(next("sc"), "conn-main", "1", 1, "taro", "太郎のドライブ", "write")
            scopes += ScopeRec(next("sc"), "conn-main", "1", 1, "team", "チーム共有", "read")
        }
    }

    fun userByEmail(email: String) = users.firstOrNull { it.email.equals(email, ignoreCase = true) }
    private fun userByAccount(id: String) = users.firstOrNull { it.accountId == id }
    private fun now() = System.currentTimeMillis()

    // ── sign-in stand-in ──

    /** The browser step: checks the authorization URL and returns the redirect with a fresh code. */
    fun authorize(url: String, email: String): URI {
        val query = form(URI(url).rawQuery.orEmpty())
        val redirect = query["redirect_uri"].orEmpty()
        require(redirect.startsWith("http://127.0.0.1:")) { "redirect_uri must be a loopback address" }
        require(query["client_id"].orEmpty().endsWith(".apps.googleusercontent.com")) { "client_id" }
        // The stub demands state and an S256 code challenge and turns away plain PKCE; under OAuth
        // 2.0 and Google, state is optional and the plain method is also accepted.
        require(query["code_challenge_method"] == "S256" && query["state"] != null && query["code_challenge"] != null) { "PKCE" }
        // No real account stands behind the email: any text containing '@' passes, and login later
        // decides whether it names a known user.
        require('@' in email) { "account" }
        val code = token()
        // Stub codes carry no expiry and last until redeemed or the process ends, unlike Google's
        // authorization codes, which expire after a short time; like Google's, they are
        // single-use, because token() removes them.
        codes[code] = Code(query.getValue("client_id"), redirect, query.getValue("code_challenge"), email, query["nonce"])
        return URI("$redirect?" + formOf(mapOf("code" to code, "state" to query.getValue("state"))))
    }

    fun token(values: Map<String, String>): JsonObject {
        val email = when (values["grant_type"]) {
            "authorization_code" -> {
                val code = codes.remove(values["code"]) ?: fail(400, "invalid_grant")
                val verifier = values["code_verifier"].orEmpty()
                val derived = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                // A verifier that is absent becomes an empty string here, so its hash simply fails
                // to match the stored challenge and the grant is refused.
                if (code.clientId != values["client_id"] || code.redirect != values["redirect_uri"] || derived != code.challenge) fail(400, "invalid_grant")
                return issue(code.email, code.nonce, "rt." + token()).also { refreshTokens[it.s("refresh_token")!!] = code.email }
            }
            "refresh_token" -> refreshTokens[values["refresh_token"]] ?: fail(400, "invalid_grant")
            else -> fail(400, "unsupported_grant_type")
        }
        return issue(email, null, null)
    }

    /** The id_token is opaque and names its account: stub.<email in base64url>.<random>. */
    private fun issue(email: String, nonce: String?, refresh: String?): JsonObject {
        // Google issues a signed JWT whose claims (audience, expiry, nonce) a client can read;
        // this token has no such claims, so the nonce and expiry live only in the Grant stored
        // under it.
        val id = "stub." + Base64.getUrlEncoder().withoutPadding().encodeToString(email.toByteArray()) + "." + token()
        grants[id] = Grant(email, nonce, now() + tokenSeconds * 1000)
        // The access_token is random and accepted nowhere, and no scope field is returned, unlike
        // Google's token responses, which list the granted scopes.
        return JsonObject(listOfNotNull(
            "id_token" to JsonPrimitive(id), "access_token" to JsonPrimitive("at." + token()),
            refresh?.let { "refresh_token" to JsonPrimitive(it) },
            "expires_in" to JsonPrimitive(tokenSeconds), "token_type" to JsonPrimitive("Bearer"),
        ).toMap())
    }

    /**
     * The service, not Google, takes the id_token as the bearer here, and an expired grant is not
     * removed but simply no longer matches.
     */
    fun bearer(token: String): Grant? = grants[token]?.takeIf { it.expires > now() }

    // ── /v1/auth and /v1/me ──

    fun challenge(call: Call): JsonObject {
        val id = next("ch") + token(6)
        val challenge = LoginChallenge(token(), now() / 1000 + 600, call.body.s("invitation_id"))
        challenges[id] = challenge
        return obj("challenge_id" to id, "nonce" to challenge.nonce, "expires_at" to challenge.expires)
    }

    fun login(call: Call): JsonObject {
        val grant = call.grant ?: fail(401, "auth_required")
        val challenge = challenges[call.body.str("challenge_id")]
        if (challenge == null || challenge.used || challenge.expires < now() / 1000 || challenge.nonce != grant.nonce) fail(400, "challenge_invalid")
        challenge.used = true
        var user = userByEmail(grant.email)
        // An invited user signs in with the registered email; the link's invitation id is optional.
        val invitationId = challenge.invitationId ?: liveInvitation(grant.email)?.id?.takeIf { user?.status == "pending" }
        if (invitationId != null && user?.status != "registered") {
            val invitation = invitations.firstOrNull { it.id == invitationId && it.status != "cancelled" && it.expiresAt > now() / 1000 }
                ?: fail(403, "invitation_unavailable")
            if (!invitation.email.equals(grant.email, ignoreCase = true)) fail(403, "email_mismatch")
            user = userByEmail(invitation.email) ?: fail(403, "invitation_unavailable")
            if (user.status == "pending") user.apply { accountId = next("acct-"); status = "registered"; role = invitation.role; displayName = email.substringBefore('@'); version++ }
        }
        return when (user?.status) {
            "registered" -> profile(user)
            "disabled" -> fail(403, "access_denied")
            else -> fail(403, "invitation_required")
        }
    }

    fun logout(call: Call): JsonObject {
        call.exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(grants::remove)
        return obj("logged_out" to true)
    }

    fun profile(user: User) = obj(
        "account_id" to user.accountId, "email" to user.email, "display_name" to user.displayName,
        "role" to user.role, "scopes" to user.scopes.map(user::scopeJson),
    )

    /** The scope a file, sharing or settings call names in its context, or scope_changed. */
    fun scope(call: Call, context: JsonObject = call.body.part("context")): ScopeRec {
        val user = call.me
        return user.scopes.firstOrNull { user.context(it) == context } ?: fail(409, "scope_changed")
    }

    // ── invitations, users, assignments (admin) ──

    private fun connection(assignment: JsonObject) {
        if (connections[assignment.s("connection_id")] != assignment.s("connection_generation")) fail(409, "connect_required")
        if (assignment.s("access_mode") !in setOf("read", "write") || assignment.s("target_uid").isNullOrBlank() || assignment.s("display_name").isNullOrBlank()) fail(400, "invalid_input")
    }

    private fun pendingScope(user: User, assignment: JsonObject?) {
        user.scopes.clear()
        if (assignment == null) return
        connection(assignment)
        user.scopes += ScopeRec(next("sc"), assignment.str("connection_id"), assignment.str("connection_generation"), 1, assignment.str("target_uid"), assignment.str("display_name"), assignment.str("access_mode"))
    }

    private fun liveInvitation(email: String) =
        invitations.lastOrNull { it.email.equals(email, ignoreCase = true) && it.status != "cancelled" && it.expiresAt > now() / 1000 }

    fun invite(call: Call): JsonObject {
        call.admin()
        val email = call.body.str("email").trim()
        val role = call.body.s("role") ?: "user"
        if ('@' !in email || role !in setOf("user", "admin")) fail(400, "invalid_input")
        val existing = userByEmail(email)
        if (existing != null && existing.status != "pending") fail(409, "already_registered")
        if (existing != null && liveInvitation(email) != null) fail(409, "invitation_exists")
        val assignment = call.body["assignment"] as? JsonObject
        assignment?.let(::connection)
        val user = existing ?: User(email, null, "", role, "pending").also { users += it }
        user.role = role
        pendingScope(user, assignment)
        val invitation = InvitationRec(next("inv") + token(6), email, role, now() / 1000 + 7 * 86_400, token(12))
        invitations += invitation
        return invitation.json()
    }

    fun resend(call: Call, id: String): JsonObject {
        call.admin()
        val invitation = invitations.firstOrNull { it.id == id && it.status != "cancelled" } ?: fail(404, "invitation_unavailable")
        if (userByEmail(invitation.email)?.status != "pending") fail(409, "invitation_unavailable")
        invitation.apply { expiresAt = now() / 1000 + 7 * 86_400; deliveryKey = token(12); status = "sent" }
        return invitation.json()
    }

    fun pendingAssignment(call: Call): JsonObject {
        call.admin()
        val user = userByEmail(call.body.str("email"))?.takeIf { it.status == "pending" } ?: fail(409, "invitation_unavailable")
        pendingScope(user, call.body["assignment"] as? JsonObject)
        user.version++
        return obj("updated" to true)
    }

    fun invitationOf(call: Call): JsonObject {
        call.admin()
        val email = call.body.str("email")
        if (userByEmail(email)?.status != "pending") fail(404, "invitation_unavailable")
        return (invitations.lastOrNull { it.email.equals(email, ignoreCase = true) && it.status != "cancelled" } ?: fail(404, "invitation_unavailable")).json()
    }

    fun lookupUser(call: Call): JsonObject {
        call.admin()
        val user = userByEmail(call.body.str("email"))
            ?: return obj("status" to "unknown", "account_id" to null, "display_name" to null, "scopes" to emptyList<Any>())
        val known = user.status != "pending"
        return obj(
            "status" to user.status, "account_id" to user.accountId, "display_name" to if (known) user.displayName else null,
            "scopes" to if (known) user.scopes.map(user::scopeJson) else emptyList(),
        )
    }

    fun directoryUser(user: User) = obj(
        "email" to user.email, "account_id" to user.accountId, "display_name" to user.displayName, "status" to user.status,
        "scopes" to user.scopes.map {
            obj("scope_id" to it.scopeId, "connection_id" to it.connectionId, "connection_generation" to it.connectionGeneration,
                "target_uid" to it.targetUid, "display_name" to it.displayName, "access_mode" to it.accessMode)
        },
        "role" to user.role, "role_target_id" to (user.accountId ?: user.roleTarget), "lifecycle_version" to user.lifecycleVersion,
    )

    fun directory(call: Call): JsonObject {
        call.admin()
        return obj("items" to users.map(::directoryUser), "truncated" to false)
    }

    /** The user a lifecycle or role change names, if it is still as the caller saw it. */
    private fun expected(body: JsonObject): User? {
        val user = userByEmail(body.str("email")) ?: fail(404, "user_unavailable")
        return user.takeIf { (it.accountId ?: it.roleTarget) == body.s("target_id") && it.role == body.s("expected_role") }
    }

    private fun lastAdmin(user: User) =
        user.role == "admin" && user.status == "registered" && users.none { it !== user && it.role == "admin" && it.status == "registered" }

    fun lifecycle(call: Call, body: JsonObject): JsonObject {
        call.admin()
        val action = body.str("action")
        val user = expected(body)?.takeIf { it.status == body.s("expected_status") && it.lifecycleVersion == body.s("expected_version") }
            ?: return obj("updated" to false)
        if (action in setOf("disable", "delete") && lastAdmin(user)) fail(409, "last_admin")
        when {
            action == "delete" -> { users.remove(user); invitations.filter { it.email == user.email }.forEach { it.status = "cancelled" } }
            action == "disable" && user.status == "registered" -> user.status = "disabled"
            action == "enable" && user.status == "disabled" -> user.status = "registered"
            else -> fail(409, "user_changed")
        }
        user.version++
        return obj("updated" to true)
    }

    fun role(call: Call, body: JsonObject): JsonObject {
        call.admin()
        val role = body.str("role")
        if (role !in setOf("user", "admin")) fail(400, "invalid_input")
        val user = expected(body) ?: return obj("updated" to false)
        if (role == "user" && lastAdmin(user)) fail(409, "last_admin")
        user.role = role
        user.version++
        return obj("updated" to true)
    }

    fun connections(call: Call): JsonObject {
        call.admin()
        return obj("items" to connections.map { obj("connection_id" to it.key, "connection_generation" to it.value) })
    }

    fun assign(call: Call): JsonObject {
        call.admin()
        val body = call.body
        val user = userByAccount(body.str("account_id"))?.takeIf { it.status == "registered" } ?: fail(409, "user_unavailable")
        connection(body)
        val scope = body.s("scope_id")?.let { id -> user.scopes.firstOrNull { it.scopeId == id } ?: fail(409, "assignment_unavailable") }
        if (scope == null && user.scopes.any { it.targetUid == body.s("target_uid") && it.connectionId == body.s("connection_id") }) fail(409, "assignment_exists")
        val result = scope?.apply { assignment++; targetUid = body.str("target_uid"); displayName = body.str("display_name"); accessMode = body.str("access_mode") }
            ?: ScopeRec(next("sc"), body.str("connection_id"), body.str("connection_generation"), 1, body.str("target_uid"), body.str("display_name"), body.str("access_mode")).also { user.scopes += it }
        return user.scopeJson(result)
    }

    fun revoke(call: Call, scopeId: String): JsonObject {
        call.admin()
        val user = userByAccount(call.body.str("account_id")) ?: fail(409, "user_unavailable")
        if (!user.scopes.removeIf { it.scopeId == scopeId }) fail(409, "assignment_unavailable")
        return obj("revoked" to true)
    }

    // ── audit log of the calls served ──

    // The actions audit records for the routes served (those with an id in the path begin with one of
    // these), listed before any of them has been called.
    private val auditActions = listOf(
        "activity", "admin/connections", "admin/invitations/assignment", "admin/invitations/lookup", "admin/users",
        "admin/users/lifecycle", "admin/users/lookup", "admin/users/role", "ai/actions", "ai/capabilities", "ai/images",
        "ai/inspect", "assignments", "auth/challenges", "auth/login", "auth/logout", "favorites/list", "favorites/set",
        "feedback", "files/acl", "files/acl/enable", "files/acl/search", "files/acl/set", "files/content", "files/copy",
        "files/create-folder", "files/delete", "files/list", "files/move", "files/prefetch", "files/resolve-link",
        "files/root", "files/sharing", "files/sharing/change", "files/sharing/search", "files/storage",
        "files/trash/change", "files/trash/list", "files/upload/begin", "files/upload/chunk", "files/upload/commit",
        "files/versions", "invitations", "me", "settings", "settings/change", "settings/search", "system/audit/access",
        "system/audit/export", "system/audit/list",
    )

    fun audit(call: Call, route: String, failure: String?) {
        val body = runCatching { call.body }.getOrNull() ?: JsonObject(emptyMap())
        val user = call.user
        auditLog += obj(
            "id" to next("au"), "timestamp" to now(), "action" to route.substringAfter(' ').removePrefix("/v1/"),
            "severity" to when (failure) { null -> "info"; "access_denied" -> "critical"; else -> "warn" },
            "source" to (call.exchange.requestHeaders.getFirst("X-Caramel-Client") ?: "unknown"),
            "result" to if (failure == null) "succeeded" else "failed", "code" to failure,
            "actor" to obj("uid" to user?.accountId, "email" to (user?.email ?: call.grant?.email), "display_name" to user?.displayName),
            "target" to obj("id" to (body.s("file_id") ?: body.s("folder_id") ?: body.s("email") ?: ""), "title" to (body["path"]?.let { (it as? kotlinx.serialization.json.JsonArray)?.joinToString("/") { p -> p.jsonPrimitive.content } } ?: body.s("email") ?: "")),
            "scope_id" to (body["context"] as? JsonObject)?.s("scope_id"),
            "context" to obj("source" to (call.exchange.requestHeaders.getFirst("X-Caramel-Client") ?: "unknown"), "ip" to call.exchange.remoteAddress.address.hostAddress),
        )
        if (auditLog.size > 5000) auditLog.removeAt(0)
    }

    private fun auditRows(filters: JsonObject) = auditLog.asReversed().filter { row ->
        fun f(key: String) = filters.s(key)
        val time = row.getValue("timestamp").jsonPrimitive.content.toLong()
        (f("action")?.let { row.s("action").orEmpty().contains(it) } ?: true) &&
            (f("severity")?.let { row.s("severity") == it } ?: true) &&
            (f("source")?.let { row.s("source") == it } ?: true) &&
            (f("actor_uid")?.let { val a = row.part("actor"); a.s("uid") == it || a.s("email") == it } ?: true) &&
            (f("target_id")?.let { row.part("target").s("id") == it } ?: true) &&
            (f("scope_id")?.let { row.s("scope_id") == it } ?: true) &&
            (f("start_date")?.let { time >= Instant.parse(it).toEpochMilli() } ?: true) &&
            (f("end_date")?.let { time <= Instant.parse(it).toEpochMilli() } ?: true) &&
            (f("query")?.let { row.toString().contains(it, ignoreCase = true) } ?: true)
    }

    fun auditRoute(call: Call, route: String): JsonObject {
        if (route == "access") return obj("enabled" to (call.me.role == "admin"), "actions" to (auditActions + auditLog.mapNotNull { it.s("action") }).distinct().sorted())
        call.admin()
        val rows = runCatching { auditRows(call.body) }.getOrElse { fail(400, "invalid_input") }
        if (route == "export") {
            val shown = rows.take(10_000)
            val csv = "time,actor,action,result,target\n" + shown.joinToString("") { row ->
                listOf(Instant.ofEpochMilli(row.getValue("timestamp").jsonPrimitive.content.toLong()).toString(), row.part("actor").s("email").orEmpty(),
                    row.s("action").orEmpty(), row.s("result").orEmpty(), row.part("target").s("title").orEmpty())
                    .joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" } + "\n"
            }
            return obj("filename" to "caramel-audit-${Instant.now().toString().take(10)}.csv", "csv" to csv, "truncated" to (rows.size > shown.size))
        }
        val start = call.body.s("cursor")?.toIntOrNull() ?: 0
        val page = rows.drop(start).take(50)
        return obj("items" to page, "next_cursor" to if (start + page.size < rows.size) (start + page.size).toString() else null)
    }

    // ── feedback ──

    fun feedback(call: Call): JsonObject {
        val user = call.me
        val body = call.body
        val id = body.str("request_id")
        feedbacks[id]?.let { return obj("request_id" to id, "delivery_status" to "sent") }
        val content = body.str("content")
        if (body.s("category") !in setOf("inquiry", "bug", "feature") || content.isBlank() || content.length > 5000) fail(400, "invalid_input")
        (body["image"] as? JsonObject)?.let { image ->
            val bytes = runCatching { Base64.getDecoder().decode(image.str("base64")) }.getOrElse { fail(400, "invalid_input") }
            if (bytes.size > 512_000 || image.s("name").isNullOrBlank()) fail(400, "invalid_input")
        }
        feedbacks[id] = user.email to body
        return obj("request_id" to id, "delivery_status" to "sent")
    }

    fun feedbackStatus(call: Call, id: String): JsonObject {
        val user = call.me
        return obj("request_id" to id, "delivery_status" to if (feedbacks[id]?.first == user.email) "sent" else "not_found")
    }

    // ── personal AI: service actions, inspection and the image relay ──

    private fun schema(vararg required: String) =
        obj("type" to "object", "properties" to required.associateWith {
            when (it) { "path" -> obj("type" to "array", "items" to obj("type" to "string")); "context" -> obj("type" to "object"); else -> obj("type" to "string") }
        }, "required" to required.toList())

    fun aiCapabilities(call: Call): JsonObject {
        val user = call.me
        fun action(mutates: Boolean, vararg required: String) = obj("input_schema" to schema(*required), "mutates" to mutates, "confirm" to false)
        val actions = linkedMapOf<String, Any>("root" to action(false, "context", "request_id"), "files" to action(false, "context", "request_id", "folder_id", "path"))
        if (user.role == "admin") {
            actions["lookup_user"] = action(false, "email")
            actions["set_user_role"] = action(true, "email", "target_id", "expected_role", "role")
            actions["user_lifecycle"] = action(true, "email", "target_id", "expected_role", "expected_status", "expected_version", "action")
        }
        return obj("schema_version" to 1, "actions" to actions)
    }

    /** Capability actions run as the same calls the routes serve; a change to the caller's own account says so. */
    fun aiAction(call: Call): JsonObject {
        val arguments = call.body.part("arguments")
        val inner = Call(call.exchange, arguments.toString().toByteArray(), call.grant, call.user)
        val self = call.me
        val result = when (call.body.str("action")) {
            "root" -> return drive(inner, "files/root")
            "files" -> return drive(inner, "files/list")
            "lookup_user" -> { call.admin(); return obj("item" to directoryUser(userByEmail(arguments.str("email")) ?: fail(404, "user_unavailable"))) }
            "set_user_role" -> role(call, arguments)
            "user_lifecycle" -> lifecycle(call, arguments)
            else -> fail(404, "unsupported")
        }
        return when {
            !arguments.str("email").equals(self.email, ignoreCase = true) -> result
            self.status != "registered" || self !in users -> JsonObject(result + ("account_change" to JsonPrimitive("signed_out")))
            else -> JsonObject(result + ("profile" to profile(self)))
        }
    }

    fun aiInspect(call: Call): JsonObject {
        val body = call.body
        val (name, bytes) = (body["file"] as? JsonObject)?.let { file ->
            val node = fileNode(call, file)
            node.name to node.bytes
        } ?: body.part("attachment").let { it.str("name") to Base64.getDecoder().decode(it.str("base64")) }
        val text = runCatching { Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString() }.getOrNull()
            ?.takeIf { t -> t.none { it.code < 9 } }
        return obj("schema_version" to 1, "result" to obj("text" to (text?.take(12_000) ?: "$name: ${bytes.size} bytes, not text")))
    }

    private fun fileNode(call: Call, file: JsonObject): Node {
        val drive = driveOf(scope(call, file.part("context")))
        val node = drive.find(file.str("file_id"))
        if (node.path() != file.path() || node.etag() != file.s("etag")) fail(409, "file_changed")
        return node
    }

    private class ImageChannel(val account: String, var key: String, var ready: Boolean)
    private class ImageJob(val account: String, val channel: String, val key: String, var input: String, val count: Int) {
        val inputChunks = sortedMapOf<Int, String>(); val output = sortedMapOf<Int, String>()
        var status = "pending"; var stage = ""; var outputCount = 0
    }
    private val channels = mutableMapOf<String, ImageChannel>()
    private val jobs = mutableMapOf<String, ImageJob>()

    /** Both sides of the image relay: AiImageRelay submits and reads, AiImageReceiver polls and answers. */
    fun aiImages(call: Call): JsonObject {
        val account = call.me.accountId!!
        val body = call.body
        val op = body.str("operation")
        if (op == "announce") {
            channels[body.str("channel_id")] = ImageChannel(account, body.str("key"), body.bool("ready"))
            return obj("ok" to true)
        }
        if (op == "discover") {
            val (id, channel) = channels.entries.lastOrNull { it.value.account == account && it.value.ready } ?: fail(409, "connect_required")
            return obj("channel_id" to id, "key" to channel.key)
        }
        if (op == "poll") {
            val (id, job) = jobs.entries.firstOrNull { it.value.channel == body.s("channel_id") && it.value.account == account && it.value.status == "pending" && (it.value.count == 0 || it.value.inputChunks.size == it.value.count) }
                ?: return obj()
            job.status = "running"
            return obj("job_id" to id, "input" to job.input, "input_count" to job.count, "key" to job.key)
        }
        if (op == "submit") {
            jobs[body.str("job_id")] = ImageJob(account, body.str("channel_id"), body.str("key"), body.s("data").orEmpty(), body.long("count").toInt())
            return obj("ok" to true)
        }
        val job = jobs[body.str("job_id")]?.takeIf { it.account == account } ?: fail(404, "not_found")
        when (op) {
            "input_chunk" -> job.inputChunks[body.long("index").toInt()] = body.str("data")
            "read_input_chunk" -> return obj("data" to (job.inputChunks[body.long("index").toInt()] ?: fail(404, "not_found")))
            "progress" -> job.stage = body.s("stage").orEmpty()
            "chunk" -> job.output[body.long("index").toInt()] = body.str("data")
            "complete" -> { job.outputCount = body.long("count").toInt(); job.status = "complete" }
            "fail" -> job.status = "failed"
            "cancel" -> job.status = "cancelled"
            "read_chunk" -> return obj("data" to (job.output[body.long("index").toInt()] ?: fail(404, "not_found")))
            "status" -> return obj("status" to job.status, "stage" to job.stage, "count" to job.outputCount)
        }
        return obj("ok" to true)
    }
}
