/*
 * Wraps a JSON HTTP API for a desktop client on one shared HttpClient bound to a single origin.
 * Apart from the health probe, each call goes through readResponse, which caps the body size,
 * turns any non-2xx status into an ApiError code and returns text. That text is decoded only after
 * verifyUniqueJsonKeys accepts it. Many file and admin calls stamp fresh UUID request ids and
 * throw ContractError when the reply's echoed ids, context or entry fields differ from what was
 * sent. Uploads run in order: beginUpload yields a ticket, each uploadChunk returns the next
 * ticket, and commitUpload consumes the last one.
 */
package jp.pelveno.caramel

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class ApiClient(origin: String, allowLoopback: Boolean = false) {
    private val base: URI = URI.create(origin.trimEnd('/'))
    /**
     * Redirects are never followed, so a 3xx reply reaches readResponse as a non-2xx status and
     * becomes an ApiError. The 10 second limit covers connecting only; each request sets its own
     * response timeout.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    init {
        // Plain HTTP is accepted only for an explicitly allowed loopback endpoint.
        val localBootstrap = allowLoopback &&
            base.scheme == "http" &&
            base.host == "127.0.0.1" &&
            base.port > 0
        // User info, query, fragment and any path beyond the root are all refused; require throws
        // IllegalArgumentException before any client is used.
        require(
            base.host != null &&
            base.userInfo == null &&
            base.rawQuery == null &&
            base.rawFragment == null &&
                base.path in setOf("", "/") &&
                    (base.scheme == "https" || localBootstrap)
        ) { "HTTPSの接続先を指定してください。" }
    }

    /**
     * Responses default to a 64 KiB cap. Only post accepts a null bearer, which the
     * unauthenticated challenge call relies on.
     */
    fun post(path: String, body: String, bearer: String? = null, limit: Int = 64 * 1024): String =
        request(path, "POST", body, bearer, limit)

    fun get(path: String, bearer: String, limit: Int = 64 * 1024): String =
        request(path, "GET", null, bearer, limit)

    /**
     * Builds and sends one request. The path must be absolute on the fixed origin, and a token,
     * when present, must be 1 to 16384 visible ASCII characters.
     */
    private fun request(path: String, method: String, body: String?, idToken: String?, limit: Int): String {
        // URI.resolve would read a leading "//" as a new host, and '#' would start a fragment, so
        // both are refused before resolving against base.
        require(path.startsWith("/") && !path.startsWith("//") && '#' !in path)
        // The range 0x21..0x7e excludes spaces, control characters and line breaks, so the
        // Authorization header stays one token on one line.
        require(idToken == null || (idToken.length in 1..16 * 1024 && idToken.all { it.code in 0x21..0x7e }))
        // Only the inspect endpoint gets 300 seconds; every other call through here waits at most
        // 90 seconds for a response.
        val timeout = if (path == "/v1/ai/inspect") 300L else 90L
        val builder = HttpRequest.newBuilder(base.resolve(path)).timeout(Duration.ofSeconds(timeout))
            .header("Accept", "application/json").header("Cache-Control", "no-store")
            .header("X-Caramel-Client", "windows")
        // Only /v1/auth/ calls carry the desktop User-Agent; the other requests keep the
        // HttpClient default.
        if (path.startsWith("/v1/auth/")) builder.header("User-Agent", desktopUserAgent())
        if (idToken != null) {
            builder.header("Authorization", "Bearer $idToken")
        }
        if (method == "POST") {
            // GET passes a null body, but POST turns a null body into an empty string rather than
            // failing.
            builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.orEmpty()))
        } else {
            builder.GET()
        }
        return readResponse(path, builder.build(), limit)
    }

    /**
     * Sends synchronously and returns the body text for a 2xx status; any other status is mapped
     * to an ApiError code.
     */
    private fun readResponse(path: String, httpRequest: HttpRequest, limit: Int): String {
        val response = client.send(httpRequest, HttpResponse.BodyHandlers.ofInputStream())
        // Reading limit + 1 bytes detects oversize bodies without loading them fully. With the 64
        // KiB default, a 65,536-byte body passes, while a 65,537-byte body fails as
        // invalid_response.
        val bytes = response.body().use { it.readNBytes(limit + 1) }
        if (bytes.size > limit) throw ApiError("invalid_response")
        // Decoding runs before the status check, so error bodies also go through decodeUtf8Strict
        // and the size limit.
        val responseText = decodeUtf8Strict(bytes)
        if (response.statusCode() !in 200..299) {
            // A 404 from prefetch is reported as unsupported without looking at the body, so no
            // code in that body can replace it.
            if (path == "/v1/files/prefetch" && response.statusCode() == 404) {
                throw ApiError("unsupported")
            }
            // The first "code" pair anywhere in the body wins if its value is lowercase letters
            // and underscores. For example, {"error":{"code":"quota_exceeded"}} gives
            // quota_exceeded. Without such a pair, the status decides, so a 500 gives network.
            val code = Regex("\\\"code\\\"\\s*:\\s*\\\"([a-z_]+)\\\"")
                .find(responseText)?.groupValues?.get(1)
            throw ApiError(
                code ?: when (response.statusCode()) {
                    401 -> "auth_required"
                    403 -> "access_denied"
                    409 -> "scope_changed"
                    else -> "network"
                }
            )
        }
        return responseText
    }

    /**
     * The map is encoded even when invitationId is null. The reply must have a non-blank challenge
     * id and nonce and a positive expiry, or ContractError is thrown.
     */
    fun challenge(invitationId: String? = null): Challenge {
        val result = post(
                "/v1/auth/challenges",
                wireJson.encodeToString(mapOf("invitation_id" to invitationId))
            ).let(::verifyUniqueJsonKeys)
            .let { wireJson.decodeFromString<Challenge>(it) }
        if (result.challengeId.isBlank() || result.nonce.isBlank() || result.expiresAt <= 0) {
            throw ContractError()
        }
        return result
    }

    /**
     * Fires a best-effort /health probe whose User-Agent carries the failure's diagnostic code.
     * The returned future completes with Unit whether the send succeeds, fails or cannot start, so
     * callers never get an exception from it. The body is discarded and the status is not
     * examined.
     */
    fun checkAfterLoginFailure(failure: LoginFailure): CompletableFuture<Unit> {
        val request = HttpRequest.newBuilder(base.resolve("/health"))
            .timeout(Duration.ofSeconds(3)).header("Cache-Control", "no-store")
            .header("User-Agent", "${desktopUserAgent()} (login/${failure.diagnosticCode})")
            .GET().build()
        return try {
            client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .handle { _, _ -> Unit }
        } catch (_: Exception) {
            CompletableFuture.completedFuture(Unit)
        }
    }

    /**
     * The challenge id goes in the JSON body and the identity token goes in the bearer header; the
     * decoded profile is then passed through checked().
     */
    fun login(challengeId: String, idToken: String) = (
        wireJson.decodeFromString<Profile>(
            post("/v1/auth/login", wireJson.encodeToString(mapOf("challenge_id" to challengeId)), idToken)
                .let(::verifyUniqueJsonKeys)
        )
    ).checked()

    fun me(idToken: String) = wireJson.decodeFromString<Profile>(get("/v1/me", idToken).let(::verifyUniqueJsonKeys)).checked()

    /**
     * role defaults to user; the assignment, when given, is encoded inside InvitationRequest.
     */
    fun invite(email: String, idToken: String, assignment: InvitationAssignment? = null, role: String = "user") = (
        wireJson.decodeFromString<Invitation>(
            post("/v1/invitations", wireJson.encodeToString(InvitationRequest(email, role, assignment)), idToken).let(::verifyUniqueJsonKeys)
        )
    ).checked()

    /**
     * Returns nothing, and any reply whose updated flag is not true raises ContractError.
     */
    fun setPendingAssignment(email: String, assignment: InvitationAssignment?, idToken: String) {
        val result = wireJson.decodeFromString<AdminUpdated>(
            post(
                "/v1/admin/invitations/assignment",
                wireJson.encodeToString(PendingAssignmentRequest(email, assignment)),
                idToken
            ).let(::verifyUniqueJsonKeys)
        )
        if (result.updated != true) throw ContractError()
    }

    fun lookupInvitation(email: String, idToken: String): Invitation = (
        wireJson.decodeFromString<Invitation>(
            post("/v1/admin/invitations/lookup", wireJson.encodeToString(mapOf("email" to email)), idToken)
                .let(::verifyUniqueJsonKeys)
        )
    ).checked()

    /**
     * invitationId is placed directly into the path, and the body is an empty JSON object.
     */
    fun renewInvitation(invitationId: String, idToken: String): Invitation = (
        wireJson.decodeFromString<Invitation>(
            post("/v1/invitations/$invitationId/resend", "{}", idToken).let(::verifyUniqueJsonKeys)
        )
    ).checked()

    fun lookupUser(email: String, idToken: String): AdminUser = (
        wireJson.decodeFromString<AdminUser>(
            post("/v1/admin/users/lookup", wireJson.encodeToString(mapOf("email" to email)), idToken)
                .let(::verifyUniqueJsonKeys)
        )
    ).checked()

    /**
     * Roles and lifecycle data are requested in the query, so directory entries carry the fields
     * that changeUserLifecycle and setUserRole later require.
     */
    fun adminUsers(idToken: String): AdminDirectory = (
        wireJson.decodeFromString<AdminDirectory>(
            get("/v1/admin/users?include_roles=true&include_lifecycle=true", idToken)
                .let(::verifyUniqueJsonKeys)
        )
    ).checked(true)

    /**
     * Sends the user's current role, status and lifecycle version as expectations alongside the
     * action. It returns the server's updated flag as is, so false is an ordinary result here, not
     * an error.
     */
    fun changeUserLifecycle(user: AdminDirectoryUser, action: String, idToken: String): Boolean {
        // The requireNotNull calls below throw IllegalArgumentException before any request if the
        // entry lacks a target id, role or lifecycle version.
        require(action in setOf("disable", "enable", "delete"))
        val result = wireJson.decodeFromString<AdminUpdated>(
            post(
                "/v1/admin/users/lifecycle",
                wireJson.encodeToString(
                    mapOf(
                        "email" to user.email,
                        "target_id" to requireNotNull(user.roleTargetId),
                        "expected_role" to requireNotNull(user.role),
                        "expected_status" to user.status,
                        "expected_version" to requireNotNull(user.lifecycleVersion),
                        "action" to action
                    )
                ),
                idToken
            ).let(::verifyUniqueJsonKeys)
        )
        return result.updated
    }

    /**
     * Both the current and the new role must be user or admin, which also rules out a null current
     * role. The updated flag is returned unchecked.
     */
    fun setUserRole(user: AdminDirectoryUser, role: String, idToken: String): Boolean {
        require(user.role in setOf("user", "admin") && role in setOf("user", "admin"))
        val result = wireJson.decodeFromString<AdminUpdated>(
            post(
                "/v1/admin/users/role",
                wireJson.encodeToString(
                    UserRoleRequest(
                        email = user.email, targetId = requireNotNull(user.roleTargetId),
                        expectedRole = requireNotNull(user.role), role = role
                    )
                ),
                idToken
            ).let(::verifyUniqueJsonKeys)
        )
        return result.updated
    }

    fun adminConnections(idToken: String): AdminConnections = (
        wireJson.decodeFromString<AdminConnections>(get("/v1/admin/connections", idToken).let(::verifyUniqueJsonKeys))
    ).checked()

    /**
     * The returned scope must echo the request's account, connection, generation, access mode and
     * display name.
     */
    fun assign(request: AssignmentRequest, idToken: String): Scope {
        val scope = wireJson.decodeFromString<Scope>(
            post("/v1/assignments", wireJson.encodeToString(request), idToken)
                .let(::verifyUniqueJsonKeys)
        )
        // Because && binds tighter than ||, the scope id is compared only when the request
        // supplied one; a null request scopeId accepts whatever id comes back.
        if (scope.context.accountId != request.accountId ||
            scope.context.connectionId != request.connectionId ||
            scope.context.connectionGeneration != request.connectionGeneration ||
            request.scopeId != null && scope.context.scopeId != request.scopeId ||
            scope.accessMode != request.accessMode ||
            scope.displayName != request.displayName
        ) throw ContractError()
        return scope
    }

    /**
     * Revocation counts only when the reply says revoked is true; anything else raises
     * ContractError.
     */
    fun revokeAssignment(accountId: String, scopeId: String, idToken: String) {
        val result = wireJson.decodeFromString<RevokeAssignmentResponse>(
            post(
                "/v1/assignments/$scopeId/revoke",
                wireJson.encodeToString(mapOf("account_id" to accountId)), idToken
            ).let(::verifyUniqueJsonKeys)
        )
        if (result.revoked != true) throw ContractError()
    }

    /**
     * Listing calls get a fresh UUID request id and an 8 MiB response cap, and the reply is passed
     * to checked together with that request.
     */
    fun root(context: AccessContext, idToken: String): Listing {
        val request = RootRequest(requestId = UUID.randomUUID().toString(), context = context)
        return (
            wireJson.decodeFromString<Listing>(
                post("/v1/files/root", wireJson.encodeToString(request), idToken, 8 * 1024 * 1024)
                    .let(::verifyUniqueJsonKeys)
            )
        ).checked(request)
    }

    fun resolveLink(context: AccessContext, url: String, idToken: String): FileEntry {
        val request = SharedLocationRequest(requestId = UUID.randomUUID().toString(), context = context, url = url)
        return wireJson.decodeFromString<SharedLocationResponse>(
            post("/v1/files/resolve-link", wireJson.encodeToString(request), idToken).let(::verifyUniqueJsonKeys)
        ).checked(request)
    }

    /**
     * This is the paging entry point: cursor and snapshot are forwarded, and the folder entry
     * itself is also handed to checked.
     */
    fun list(context: AccessContext, folder: FileEntry, idToken: String, cursor: String? = null, snapshot: String? = null): Listing =
        list(context, folder.fileId, folder.path, idToken, cursor, snapshot, folder)

    /**
     * Fetches a first page by folder id and path alone, with no cursor, snapshot or folder entry.
     */
    fun list(context: AccessContext, folderId: String, path: List<String>, idToken: String): Listing =
        list(context, folderId, path, idToken, null, null, null)

    private fun list(context: AccessContext, folderId: String, path: List<String>, idToken: String, pageToken: String?, expectedSnapshotId: String?, entry: FileEntry?): Listing {
        val request = ListRequest(requestId = UUID.randomUUID().toString(), context = context, folderId = folderId, path = path, cursor = pageToken, snapshotId = expectedSnapshotId)
        return wireJson.decodeFromString<Listing>(post("/v1/files/list", wireJson.encodeToString(request), idToken, 8 * 1024 * 1024).let(::verifyUniqueJsonKeys)).checked(request, entry)
    }

    /**
     * Needs a non-empty path. A 404 from this endpoint surfaces as ApiError unsupported through
     * readResponse.
     */
    fun prefetch(context: AccessContext, folderId: String, path: List<String>, idToken: String): Listing {
        require(path.isNotEmpty())
        val request = ListRequest(
            requestId = UUID.randomUUID().toString(), context = context,
            folderId = folderId, path = path
        )
        return (
            wireJson.decodeFromString<Listing>(
                post("/v1/files/prefetch", wireJson.encodeToString(request), idToken, 8 * 1024 * 1024)
                    .let(::verifyUniqueJsonKeys)
            )
        ).checked(request)
    }

    /**
     * Favorites replies are capped at 768 KiB.
     */
    fun favorites(context: AccessContext, idToken: String): Favorites {
        val request = RootRequest(requestId = UUID.randomUUID().toString(), context = context)
        return (
            wireJson.decodeFromString<Favorites>(
                post("/v1/favorites/list", wireJson.encodeToString(request), idToken, 768 * 1024)
                    .let(::verifyUniqueJsonKeys)
            )
        ).checked(request)
    }

    /**
     * The reply is checked against a RootRequest rebuilt with the same request id and context, the
     * same form favorites() uses.
     */
    fun setFavorite(context: AccessContext, favorite: FavoriteFolder, saved: Boolean, idToken: String): Favorites {
        val request = FavoriteSetRequest(
            requestId = UUID.randomUUID().toString(), context = context,
            folderId = favorite.folderId, path = favorite.path, saved = saved
        )
        return (
            wireJson.decodeFromString<Favorites>(post("/v1/favorites/set", wireJson.encodeToString(request), idToken, 768 * 1024).let(::verifyUniqueJsonKeys))
        ).checked(RootRequest(requestId = request.requestId, context = context))
    }

    /**
     * Reads one byte range of a file, from 1 byte to 4 MiB long, with an 8 MiB cap on the JSON
     * reply.
     */
    fun content(context: AccessContext, file: FileEntry, offset: Long, length: Int, idToken: String): ByteArray {
        // Offset must lie inside the file, except that an empty file allows offset 0. A size of
        // 100 accepts offsets 0..99, and a size of 0 accepts only 0.
        require(!file.isFolder && length in 1..4 * 1024 *1024 && offset >= 0 && offset <= file.size && (file.size == 0L || offset < file.size))
        val request = ContentRequest(requestId = UUID.randomUUID().toString(), context = context, fileId = file.fileId, path = file.path, etag = file.etag, size = file.size, offset = offset, length = length)
        return wireJson.decodeFromString<ContentResponse>(post("/v1/files/content", wireJson.encodeToString(request), idToken, 8 * 1024 * 1024).let(::verifyUniqueJsonKeys)).checked(request)
    }

    /**
     * Folders are refused before any request, and the reply is capped at 64 KiB.
     */
    fun versions(context: AccessContext, file: FileEntry, idToken: String): List<VersionInfo> {
        require(!file.isFolder)
        val request = VersionsRequest(requestId = UUID.randomUUID().toString(), context = context, path = file.path, fileId = file.fileId)
        return wireJson.decodeFromString<VersionsResponse>(post("/v1/files/versions", wireJson.encodeToString(request), idToken, 64 * 1024).let(::verifyUniqueJsonKeys)).checked(request)
    }

    /**
     * Generates two UUIDs: requestId, which the reply is matched against, and operationId, sent as
     * a separate body field.
     */
    fun createFolder(context: AccessContext, parent: FileEntry, name: String, idToken: String): FileEntry {
        val request = CreateFolderRequest(requestId = UUID.randomUUID().toString(), context = context, path = parent.path, parentId = parent.fileId, name = name, operationId = UUID.randomUUID().toString())
        val result = wireJson.decodeFromString<UploadedEntryResponse>(post("/v1/files/create-folder", wireJson.encodeToString(request), idToken).let(::verifyUniqueJsonKeys))
        // The new entry is checked against the parent, the requested name and the folder kind.
        return result.checked(request.requestId, context, parent, name, "folder")
    }

    fun transfer(context: AccessContext, source: FileEntry, destination: FileEntry, name: String, mode: String, idToken: String): FileEntry {
        // The source must have a parent. Rename and move both use the move endpoint, and mode
        // tells them apart.
        require(mode in setOf("rename", "move", "copy") && source.parentId != null)
        val request = TransferEntryRequest(requestId = UUID.randomUUID().toString(), context = context, path = source.path, sourceId = source.fileId, sourceParentId = source.parentId, sourceEtag = source.etag, destinationParentPath = destination.path, destinationParentId = destination.fileId, destinationName = name, operationId = UUID.randomUUID().toString(), mode = mode)
        val path = if (mode == "copy") "/v1/files/copy" else "/v1/files/move"
        val result = wireJson.decodeFromString<UploadedEntryResponse>(post(path, wireJson.encodeToString(request), idToken).let(::verifyUniqueJsonKeys))
        // The result is checked against the destination folder, the new name and the source's
        // kind.
        return result.checked(request.requestId, context, destination, name, source.kind).also {
            // A copy must get a new file id; rename and move keep the original one.
            if ((it.fileId == source.fileId) != (mode != "copy")) throw ContractError()
        }
    }

    /**
     * An entry without a parentId is refused with ContractError before any request, and folders
     * are sent with confirmDescendants set.
     */
    fun deleteEntry(context: AccessContext, entry: FileEntry, idToken: String): FileEntry {
        val request = DeleteEntryRequest(
            requestId = UUID.randomUUID().toString(), context = context,
            path = entry.path, fileId = entry.fileId,
            parentId = entry.parentId ?: throw ContractError(),
            etag = entry.etag, confirmDescendants = entry.isFolder,
            operationId = UUID.randomUUID().toString()
        )
        val result = wireJson.decodeFromString<UploadedEntryResponse>(
            post("/v1/files/delete", wireJson.encodeToString(request), idToken).let(::verifyUniqueJsonKeys)
        )
        // Checked field by field here instead of via checked(): the echoed entry must keep the id,
        // path, parent and kind of the one deleted.
        if (result.schemaVersion != 1 || result.requestId != request.requestId ||
            result.context != context || result.entry.fileId != entry.fileId ||
            result.entry.path != entry.path || result.entry.parentId != request.parentId ||
            result.entry.kind != entry.kind
        ) throw ContractError()
        return result.entry
    }

    /**
     * Starts an upload and returns the first ticket; the reply is capped at 8 KiB.
     */
    fun beginUpload(context: AccessContext, parent: FileEntry, name: String, size: Long, idToken: String): UploadBeginResponse {
        val request = UploadBeginRequest(requestId = UUID.randomUUID().toString(), context = context, path = parent.path, parentId = parent.fileId, name = name, size = size)
        val result = wireJson.decodeFromString<UploadBeginResponse>(post("/v1/files/upload/begin", wireJson.encodeToString(request), idToken, 8 * 1024).let(::verifyUniqueJsonKeys))
        // chunkBytes must be exactly 5 MiB, the largest chunk uploadChunk accepts, and the ticket
        // must be 1 to 4096 characters.
        if (result.schemaVersion != 1 || result.requestId != request.requestId || result.context != context || result.ticket.isBlank() || result.ticket.length > 4096 || result.chunkBytes != 5 * 1024 * 1024) throw ContractError()
        return result
    }

    /**
     * Sends raw bytes instead of JSON, so context, ticket, index and request id travel as headers.
     * It returns the ticket for the next chunk or for commitUpload.
     */
    fun uploadChunk(context: AccessContext, ticket: String, index: Int, data: ByteArray, idToken: String): String {
        // Indexes run from 1 to 10,000, so one upload holds at most 10,000 chunks of 5 MiB, about
        // 48.8 GiB.
        require(data.size <= 5 * 1024 * 1024 && index in 1..10_000)
        val requestId = UUID.randomUUID().toString()
        // Built here directly rather than via request(), so the per-path timeout and User-Agent
        // rules do not apply and the timeout is a fixed 90 seconds.
        val request = HttpRequest.newBuilder(base.resolve("/v1/files/upload/chunk"))
            .timeout(Duration.ofSeconds(90)).header("Accept", "application/json").header("Cache-Control", "no-store")
            .header("Authorization", "Bearer $idToken").header("Content-Type", "application/octet-stream")
            .header("X-Caramel-Context", wireJson.encodeToString(context)).header("X-Caramel-Ticket", ticket)
            .header("X-Caramel-Chunk-Index", index.toString()).header("X-Caramel-Request-Id", requestId)
            .POST(HttpRequest.BodyPublishers.ofByteArray(data)).build()
        val body = readResponse("/v1/files/upload/chunk", request, 8 * 1024).let(::verifyUniqueJsonKeys)
        val result = wireJson.decodeFromString<UploadChunkResponse>(body)
        // The reply must echo the local request id, the context and the index, and it must carry a
        // new ticket; a reply that repeats the sent ticket is rejected.
        if (result.schemaVersion != 1 || result.requestId != requestId || result.context != context || result.index != index ||
            result.ticket.isBlank() || result.ticket.length > 4096 || result.ticket == ticket) throw ContractError()
        return result.ticket
    }

    /**
     * Takes the ticket from the last chunk. The committed entry is checked against the parent, the
     * name and the file kind.
     */
    fun commitUpload(context: AccessContext, ticket: String, parent: FileEntry, name: String, idToken: String): FileEntry {
        val request = UploadCommitRequest(requestId = UUID.randomUUID().toString(), context = context, ticket = ticket, operationId = UUID.randomUUID().toString())
        val result = wireJson.decodeFromString<UploadedEntryResponse>(post("/v1/files/upload/commit", wireJson.encodeToString(request), idToken).let(::verifyUniqueJsonKeys))
        return result.checked(request.requestId, context, parent, name, "file")
    }
}
