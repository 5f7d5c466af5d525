/*
 * Runs AI actions against the signed-in drive and refuses to continue if the account, drive scope,
 * folder or selection changed meanwhile. executeAi posts a command, confirms that the session,
 * generation and scope context are unchanged afterward, and caches the file entries from root and
 * files listings. readAiReference and saveAiImage compare a caller's earlier AiSnapshot with a
 * fresh one, and only act on entries from that cache or the current listing. The caller's check
 * callback runs before each network step, so work can stop between chunks or pages.
 */
package jp.pelveno.caramel

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DesktopController(
    private val api: ApiClient,
) : AutoCloseable {
    /**
     * File entries from AI listings, keyed by fileId, which is how readAiReference and saveAiImage
     * find files by id.
     */
    private val aiEntries = ConcurrentHashMap<String, FileEntry>()
    /**
     * Generation that filled aiEntries; -1 never matches generation, which starts at 0, so the
     * first listing clears the map before filling it.
     */
    private var aiEntryEpoch = -1L
    private var aiSelectedIds = setOf<String>()
    private var session: LoginSession? = null

    @Volatile
    private var generation = 0L

    private fun readAiReference(start: AiSnapshot, id: String, check: () -> Unit): AiReferenceImage {
        check()
        check(aiSnapshot() == start)
        val file = aiEntry(id) ?: error("参照画像を一覧で確認してください。")
        val scope = state.scope ?: error("scope_changed")
        val context = scope.context ?: error("scope_changed")
        val bearer = session?.idToken ?: error("auth_required")
        // Accepts only downloadable files from 12 bytes to 16 MiB, which caps how much is held in
        // memory.
        require(!file.isFolder && file.size in 12..(16L * 1048576L) &&
            file.capabilities.any { it.operation == "download" && it.permitted && it.supported })
        val bytes = ByteArrayOutputStream()
        var offset = 0L
        while (offset < file.size) {
            check()
            // Requests at most 4 MiB at a time, so a 10 MiB file is read as 4, 4 and 2 MiB; offset
            // moves by the bytes actually returned, so shorter chunks still work.
            val chunk = api.content(context, file, offset, minOf(4L * 1048576L, file.size - offset).toInt(), bearer)
            // An empty chunk would leave offset unchanged and loop forever, so it fails instead.
            require(chunk.isNotEmpty())
            bytes.write(chunk)
            offset += chunk.size
        }
        check()
        return aiReferenceImage(file.name, bytes.toByteArray())
    }

    private fun saveAiImage(
        start: AiSnapshot,
        image: AiImage,
        folderId: String,
        check: () -> Unit,
        report: (String) -> Unit,
    ): JsonElement {
        check()
        check(aiSnapshot() == start) { "本人またはドライブが変更されました。" }
        val session = session ?: throw ApiError("auth_required")
        val scope = state.scope ?: throw ApiError("scope_changed")
        // The target is the open folder when its id matches, otherwise a cached entry that must be
        // a folder.
        val parent = state.listing?.folder?.takeIf { it.fileId == folderId } ?: aiEntry(folderId) ?: error("保存先を一覧で確認してください。")
        check(scope.accessMode == "write" && parent.isFolder &&
            parent.capabilities.any { it.operation == "create_file" && it.permitted && it.supported }) {
            "現在の権限ではこのフォルダーへ保存できません。"
        }
        // Walks every page of the target folder so an existing file is never overwritten.
        var page: String? = null
        // The snapshot id from each page is passed with the next request, so all pages are read
        // from the same listing.
        var snapshot: String? = null
        do {
            check()
            val children = api.list(scope.context, parent, session.idToken, page, snapshot)
            // Name comparison ignores case, so "A.png" blocks saving "a.png".
            check(children.entries.none { it.name.equals(image.name, true) }) { "同名のファイルがあります。上書きせず停止しました。" }
            page = children.nextCursor
            snapshot = children.snapshotId
        } while (page != null)
        var created: FileEntry? = null
        uploadAiPng(
            image,
            check,
            report,
            { api.beginUpload(scope.context, parent, image.name, image.png.size, session.idToken).let { it.ticket to it.chunkBytes } },
            { ticket, index, bytes -> api.uploadChunk(scope.context, ticket, index, bytes, session.idToken) },
            { ticket -> created = api.commitUpload(scope.context, parent, image.name, ticket, session.idToken) },
        )
        // created is set only by the commit callback, so a missing value means the commit result
        // is not known.
        val saved = created ?: error("outcome_unknown")
        check(saved.size == image.png.size.toLong()) { "outcome_unknown" }
        return buildJsonObject {
            put("saved", true)
            put("image_id", image.id)
            put("file_id", saved.fileId)
            put("path", JsonArray(saved.path.map { JsonPrimitive(it) }))
        }
    }

    private fun aiSnapshot(): AiSnapshot? {
        // Returns null when there is no session or when expiresAt, in seconds, has passed; two
        // null snapshots still compare equal.
        val active = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 } ?: return null
        val account = state.scope
        // Re-parses the context into a JsonObject, so snapshots compare by structural equality.
        val context = account?.context?.let { Json.parseToJsonElement(wireJson.encodeToString(it)).jsonObject }
        return AiSnapshot(
            active.profile.accountId,
            generation.toString(),
            context,
            buildJsonObject {
                put("folder", JsonArray(state.listing?.folder?.path.orEmpty().map(::JsonPrimitive)))
                state.listing?.folder?.let { put("folder_id", it.fileId) }
                put("selected_files", JsonArray((state.listing?.entries.orEmpty().filter { it.fileId in aiSelectedIds }).map {
                    buildJsonObject {
                        put("file_id", it.fileId)
                        put("name", it.name)
                        put("kind", if (it.isFolder) "folder" else "file")
                    }
                }))
            },
        )
    }

    internal fun executeAi(command: JsonObject): JsonElement {
        val active = session ?: throw ApiError("auth_required")
        val observedGeneration = generation
        val observedContext = state.scope?.context
        val result = try {
            Json.parseToJsonElement(verifyUniqueJsonKeys(api.post("/v1/ai/actions", command.toString(), active.idToken, 8 * 1048576)))
        } catch (error: IOException) {
            // For actions that change user data, a network failure may happen after the server
            // applied the change, so it is reported as outcome_unknown.
            if (command["action"]?.jsonPrimitive?.content in AI_USER_CHANGES) throw ApiError("outcome_unknown")
            throw error
        }
        // Identity comparison catches a new session object even when it has the same account.
        check(active === session &&
            observedGeneration == generation &&
            observedContext == state.scope?.context) { "本人またはドライブが変更されました。" }
        val action = command.getValue("action").jsonPrimitive.content
        if (action in setOf("root", "files") && observedContext != null) {
            val arguments = command.getValue("arguments").jsonObject
            val listing = wireJson.decodeFromJsonElement<Listing>(result)
            // Checks the listing against the request it answers; root uses the context seen before
            // the call.
            if (action == "root") listing.checked(RootRequest(arguments.getValue("request_id").jsonPrimitive.content, observedContext))
            else listing.checked(wireJson.decodeFromJsonElement<ListRequest>(arguments))
            // Entries from an older generation are dropped, while listings from the same
            // generation add to the cache.
            if (aiEntryEpoch != observedGeneration) aiEntries.clear()
            aiEntries.putAll((listing.entries + listing.folder).associateBy { it.fileId })
            aiEntryEpoch = observedGeneration
        }
        return result
    }
}
