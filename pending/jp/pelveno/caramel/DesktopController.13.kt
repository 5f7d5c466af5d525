/*
 * Connects desktop UI actions to the remote API through ApiClient, sending the current
 * LoginSession's idToken as the bearer and failing with "auth_required" when there is no session.
 * The AI helpers capture an AiSnapshot and abandon work once it no longer matches. They also call
 * the caller's check before and after network calls, so cancelled work stops between steps.
 * Results reach Swing through invokeLater wrappers and the state setters. adminGeneration and
 * adminJob together discard admin work when the profile is replaced.
 */
package jp.pelveno.caramel

import java.net.URI
import java.util.concurrent.Future
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class DesktopController : AutoCloseable {
    private lateinit var api: ApiClient
    private lateinit var aiUiAction: (String, JsonObject) -> Unit
    private lateinit var ai: PersonalAiController
    /**
     * Until another action is assigned, both settings reads and updates throw through
     * unavailableAiSettings.
     */
    private var aiSettingsAction: (String, JsonObject, () -> Unit) -> JsonElement = this::unavailableAiSettings
    private var adminJob: Future<*>? = null
    private var session: LoginSession? = null
    /**
     * Volatile so threads that read the generation see the increment made in
     * applyAiSnapshotResult.
     */
    @Volatile
    private var adminGeneration: Long = 0L

    private fun forwardAiUi(name: String, arguments: JsonObject) {
        aiUiAction(name, arguments)
    }

    private fun readAiSettings(arguments: JsonObject, check: () -> Unit): JsonElement {
        return aiSettingsAction("read", arguments, check)
    }

    private fun updateAiSettings(arguments: JsonObject, check: () -> Unit): JsonElement {
        return aiSettingsAction("update", arguments, check)
    }

    private fun runAiOnEdt(action: () -> Unit) {
        // invokeLater returns at once; the action runs later on the event dispatch thread, so
        // callers must not expect its effects on return.
        SwingUtilities.invokeLater { action() }
    }

    private fun applyAiState(it: AiState) {
        setAiState(it)
    }

    /**
     * Checks run in order: cancellation, snapshot match, listed entry, scope, bearer, then the
     * file rule. The file must not be a folder, must be between 0 and 200 MiB (209,715,200 bytes),
     * and must have a download capability that is both permitted and supported. The returned
     * reader captures scope, file and bearer now, and calls check before and after each content
     * fetch.
     */
    private fun aiFileSource(start: AiSnapshot, id: String, check: () -> Unit): AiFileSource {
        check(); if (aiSnapshot() != start) error("Check failed."); val file = aiEntry(id)
            ?: error("資料を一覧で確認してください。")
        val scope = state.scope?.context ?: error("scope_changed"); val bearer = session?.idToken
            ?: error("auth_required"); require(!file.isFolder && file.size >= 0 && file.size <= 200 * 1024 * 1024L && file.capabilities.any { it.operation == "download" && it.permitted && it.supported }) { "現在の権限ではこの資料を読み取れません。" }
        return AiFileSource(
            id,
            file.name,
            file.mimeType,
            file.size
        ) { offset, bytes -> check(); val value = api.content(scope, file, offset, bytes, bearer); check(); value }
    }

    private fun inspectAiFile(start: AiSnapshot, source: AiFileSource, arguments: JsonObject, check: () -> Unit): AiFileRead {
        // The inspection is bound to the listed file only when name and size still match the
        // source; otherwise binding is null.
        check(); val listed = aiEntry(source.id)?.takeIf { it.name == source.name && it.size == source.size }
        val binding = listed?.let { aiInspectionFile(start.context ?: error("scope_changed"), it.path, it.fileId, it.etag, it.size) }
        val body = aiInspectionRequest(source, arguments, binding, check).toString()
        val bearer = session?.idToken ?: error("auth_required")
        // The response is capped at 5 MiB (5,242,880 bytes), and check runs after the post so a
        // cancelled result is never parsed.
        return aiInspectionResponse(api.post(
            "/v1/ai/inspect",
            body,
            bearer,
            5 * 1024 * 1024
        ).also { check() })
    }

    private fun applyAiSnapshotResult(start: AiSnapshot, result: JsonObject) {
        // A result for an older snapshot is dropped silently rather than applied to the new scope.
        if (aiSnapshot() != start) return
        if (result["account_change"] == JsonPrimitive("signed_out")) finishLogout(false) else {
        // The decoded profile must belong to start.account, or check throws. The session keeps its
        // tokens and gets the new profile. The admin generation is bumped and the running admin
        // job is interrupted, so admin data loaded for the old profile cannot land. Admin state is
        // then cleared.
        val active = session ?: error("auth_required"); val profile = wireJson.decodeFromJsonElement(Profile.serializer(), result.getValue("profile")); check(profile.accountId == start.account); session = LoginSession(active.idToken, active.refreshToken, active.expiresAt, profile); adminGeneration++; adminJob?.cancel(true); setState(state.copy(profile = profile, admin = null, adminUsers = emptyList(), adminBusy = false)) } }

    private fun unavailableAiSettings(name: String, payload: JsonObject, function: () -> Unit): JsonElement {
        return error("本人の設定画面へ接続できません。")
    }

    /**
     * Duplicate JSON keys are rejected before parsing, and the response is limited to 32 MiB.
     */
    private fun postAudit(owner: AuditOwner, route: String, body: JsonObject): JsonObject { return Json.parseToJsonElement(verifyUniqueJsonKeys(api.post(route, body.toString(), owner.bearer, 32 * 1024 * 1024))).jsonObject; }

    private fun runAuditOnEdt(action: () -> Unit) {
        SwingUtilities.invokeLater { action() }
    }

    private fun applyAuditState(it: AuditState) {
        setAuditState(it)
    }

    /**
     * Throws before any request when no session exists.
     */
    private fun postFeedback(payload: JsonObject): JsonObject = Json.parseToJsonElement(api.post("/v1/feedback", payload.toString(), session?.idToken ?: error("auth_required"))).jsonObject

    private fun getFeedback(id: String): JsonObject = Json.parseToJsonElement(api.get("/v1/feedback/$id", session?.idToken ?: error("auth_required"))).jsonObject

    private fun runFeedbackOnEdt(action: () -> Unit) {
        SwingUtilities.invokeLater { action() }
    }

    private fun applyFeedbackState(it: FeedbackState) {
        setFeedbackState(it)
    }

    private fun completeFeedback(result: JsonObject, success: Boolean) {
        ai.completeUi("ui_feedback", result, success) }

    private fun emptyAiAppearance(name: String, payload: JsonObject): JsonObject {
        return JsonObject(emptyMap())
    }

    private fun uploadAiImageChunk(
        scope: Scope,
        current: LoginSession, ticket: String, index: Int, bytes: ByteArray,
    ): String {
        return api.uploadChunk(
            scope.context,
            ticket,
            index,
            bytes,
            current.idToken
        )
    }

    private fun commitAiImageUpload(
        saved: Ref.ObjectRef<Any?>,
        scope: Scope,
        parent: FileEntry, image: AiImage, current: LoginSession, ticket: String,
    ) {
        // The commit result is written into saved.element so the caller can read it after this
        // returns.
        saved.element = api.commitUpload(
            scope.context,
            ticket,
            parent,
            image.name,
            current.idToken
        )
    }

    /**
     * A snapshot change throws "scope_changed". A missing session throws ApiError here, unlike the
     * other helpers. Responses are capped at 512 KiB (524,288 bytes) and checked for duplicate
     * keys.
     */
    private fun receiveAiImage(start: AiSnapshot, body: JsonObject): JsonObject { if (aiSnapshot() != start) error("scope_changed"); val current = session ?: throw ApiError("auth_required"); return Json.parseToJsonElement(verifyUniqueJsonKeys(api.post("/v1/ai/images", body.toString(), current.idToken, 512 * 1024))).jsonObject }

    private fun isCompleted(it: UploadProgress): Boolean = it.status == UploadStatus.COMPLETE

    private fun applyLoginStep(current: Long, step: LoginStep, uri: URI?) {
        // cancellableLogin takes the step's uri, which may be null.
        publish(current) { setState(state.copy(message = step.message, cancellableLogin = uri)) };
    }

    private fun ignoreAdminUser(it: String) {}

    private fun loadRoot(scope: Scope, token: String): Listing = api.root(scope.context, token)

    private fun openFolder(current: Listing, folder: FileEntry, token: String): Listing = api.list(current.context, folder, token)

    private fun loadAncestors(
        current: Listing,
        knownParents: List<FileEntry>,
        depth: Int,
        scope: Scope,
        token: String,
    ): Listing {
        // Each parent folder is listed within the same scope context with the same token.
        return loadAncestorListing(
            current.folder,
            knownParents,
            depth
        ) { parentId, parentPath -> api.list(scope.context, parentId, parentPath, token) }
    }

    private fun loadMore(current: Listing, cursor: String, token: String): Listing {
        // Passing the cursor and the listing's snapshotId makes the server continue the same page
        // sequence instead of starting over.
        return api.list(
            current.context,
            current.folder,
            token,
            cursor,
            current.snapshotId
        )
    }

    private fun reloadFolder(scope: Scope, folder: FileEntry, token: String): Listing = api.list(
        scope.context,
        folder,
        token
    )

    private fun previewContent(context: AccessContext, file: FileEntry, activeSession: LoginSession, offset: Long, length: Int): ByteArray {
        // Stop reading once the preview thread has been interrupted.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        return api.content(context, file, offset, length, activeSession.idToken)
    }

}
