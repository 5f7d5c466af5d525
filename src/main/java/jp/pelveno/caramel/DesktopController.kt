/*
 * Holds the desktop client's screen state and wires one API client, login session and a set of
 * feature controllers (personal AI, audit, feedback, sharing, drive settings, resources,
 * notifications) around it. Collaborators receive lambdas that read `session`, `state` or the
 * swappable hook properties when invoked, so they see the current login instead of a copy.
 * Background work is split across named daemon single-thread executors, one per area, and
 * controller callbacks post UI work to the Swing event thread through
 * `SwingUtilities.invokeLater`. Compose state fields have private setters, so the UI can observe
 * them while only this class assigns them.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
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

/**
 * Both browser hooks default to the AWT desktop browser; passing other functions changes how login
 * and shared-link URIs are opened. Without a vault, `vault` stays null.
 */
class DesktopController(
    settings: ConnectionSettings,
    val preferences: DesktopPreferences = DesktopPreferences(),
    private val loginVault: LoginVault? = null,
    private val loginBrowser: (URI) -> Unit = { target -> Desktop.getDesktop().browse(target) },
    private val fileClipboard: FileClipboard = FileClipboard(),
    private val sharedLinkBrowser: (URI) -> Unit = { target -> Desktop.getDesktop().browse(target) },
) : AutoCloseable {
    private val api = ApiClient(settings.serviceOrigin, settings.localService)
    // Assigned only through the update lambda handed to `ai`, which passes each new `AiState` in.
    var aiState by mutableStateOf(AiState())
        private set
    // Each `ui_` name listed in the `ai` wiring forwards its name and arguments to whatever this
    // holds when invoked. Reassigning the hook therefore redirects all twelve actions, and the
    // default ignores them.
    var aiUiAction: (String, JsonObject) -> Unit = { _, _ -> }
    private val aiEntries = ConcurrentHashMap<String, FileEntry>()
    private var aiEntryEpoch = -1L
    var aiSelectedIds = emptySet<String>()
    var aiWorkEvent: (AiWorkEvent) -> Unit = {}
    // Kotlin initializes properties in declaration order. `ai` must therefore be built before
    // `imageReceiver`, which takes it as an argument. The dispatch lambda runs every action on the
    // Swing thread.
    val ai = PersonalAiController(
        WindowsPersonalAi { event -> aiWorkEvent(event) },
        ::aiSnapshot,
        {
            // The session is read when the capabilities lambda runs, not at construction. With no
            // login it throws `auth_required` before any request is made.
            val current = session ?: throw ApiError("auth_required")
            // Capability responses are capped at 512 KiB.
            Json.parseToJsonElement(api.get("/v1/ai/capabilities", current.idToken, 524_288)).jsonObject
        },
        ::aiListFolder,
        listOf(
            "ui_open_settings",
            "ui_open_trash",
            "ui_upload_files",
            "ui_save_file",
            "ui_preview_file",
            "ui_share_file",
            "ui_versions_file",
            "ui_app_settings",
            "ui_check_updates",
            "ui_manage_usage",
            "ui_manage_users",
            "ui_feedback",
        ).associateWith { name -> { arguments: JsonObject -> aiUiAction(name, arguments) } },
        ::aiCancelWork,
        { action -> SwingUtilities.invokeLater { action() } },
        { aiState = it },
        ::aiUploadFiles,
        ::aiSaveFiles,
        { start: AiSnapshot, id: String, check: () -> Unit -> aiFileSource(start, id, check) },
        mapOf(
            "app_settings_read" to { arguments: JsonObject, check: () -> Unit ->
                readAiSettings(arguments, check)
            },
            "app_settings_update" to { arguments: JsonObject, check: () -> Unit ->
                updateAiSettings(arguments, check)
            },
        ),
        { start: AiSnapshot, source: AiFileSource, arguments: JsonObject, check: () -> Unit ->
            inspectAiFile(start, source, arguments, check)
        },
        { start: AiSnapshot, result: JsonObject -> applyAiSnapshotResult(start, result) },
    )
    // Until assigned, both `app_settings_read` and `app_settings_update` fail with
    // `settings_unavailable`. The `ai` wiring passes each one's own name as the first argument.
    var aiSettingsAction: (String, JsonObject, () -> Unit) -> JsonElement = { _, _, _ -> throw ApiError("settings_unavailable") }
    var feedbackState by mutableStateOf(FeedbackState())
        private set
    var auditState by mutableStateOf(AuditState())
        private set
    // The owner is built from the current session on each call and is null when logged out.
    val audit = AuditController(
        { session?.let { AuditOwner(it.profile.accountId, it.idToken) } },
        { owner: AuditOwner, route: String, body: JsonObject -> postAudit(owner, route, body) },
        { action -> SwingUtilities.invokeLater { action() } },
        { auditState = it },
    )
    // The sender comes from the screen state's profile, not from `session`, so it follows whatever
    // profile the UI currently shows.
    val feedback = FeedbackController(
        { state.profile?.let { FeedbackSender(it.accountId, it.displayName, it.email) } },
        { payload: JsonObject -> postFeedback(payload) },
        { id: String? -> getFeedback(id) },
        { action -> SwingUtilities.invokeLater { action() } },
        { feedbackState = it },
        { result: JsonObject, success: Boolean -> completeFeedback(result, success) },
    )
    var aiAppearanceAction: (String, JsonObject) -> JsonObject = ::emptyAiAppearance
    // These controllers share the single `api` client and read the session and scope lazily
    // through their lambdas.
    val sharing = SharingController(api, { session }, { state.scope })
    val driveSettings = DriveSettingsController(api, { session }, { state.scope })
    val resources = DriveResourcesController(api, { session }, { state.scope })
    private val oauth = DesktopOAuth(api, settings, URI.create(if (settings.localService) "${settings.serviceOrigin.trimEnd('/')}/token" else "https://oauth2.googleapis.com/token"))
    val notifications = DriveNotifications(api, { session }, { preferences.options })
    private val cache = ListingCache()
    // Each pool has one daemon thread, so tasks in one area run in submission order and never keep
    // the JVM alive on exit. A slow task in one area does not delay the others.
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "caramel-desktop-io").apply { isDaemon = true } }
    private val favoriteWorker = Executors.newSingleThreadExecutor { Thread(it, "caramel-favorites-io").apply { isDaemon = true } }
    private val previewWorker = Executors.newSingleThreadExecutor { Thread(it, "caramel-preview-io").apply { isDaemon = true } }
    private val versionWorker = Executors.newSingleThreadExecutor { Thread(it, "caramel-versions-io").apply { isDaemon = true } }
    private val adminWorker = Executors.newSingleThreadExecutor { Thread(it, "caramel-admin-io").apply { isDaemon = true } }
    private val prefetchWorker = Executors.newSingleThreadExecutor { Thread(it, "caramel-prefetch-io").apply { isDaemon = true } }
    // Single scheduled thread for delayed work; `refreshJob` and `prefetchDelay` are the
    // `ScheduledFuture` handles it can return.
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "caramel-auth-expiry").apply { isDaemon = true } }
    // Latest submitted task handle per area, kept so it can be referred to after submission.
    private var job: Future<*>? = null
    private val browserWorker = Executors.newSingleThreadExecutor { Thread(it, "caramel-login-browser").apply { isDaemon = true } }
    private var browserJob: Future<*>? = null
    private var publicLinkJob: Future<*>? = null
    private var publicLinkGeneration = 0L
    private var favoriteJob: Future<*>? = null
    private var previewJob: Future<*>? = null
    private var versionJob: Future<*>? = null
    private var adminJob: Future<*>? = null
    private var refreshJob: ScheduledFuture<*>? = null
    private var prefetchDelay: ScheduledFuture<*>? = null
    private var prefetch: Prefetch? = null
    private var adoptedPrefetch: FutureTask<Listing>? = null
    // Targets waiting to be prefetched, in queue order; `prefetchAttempted` is a set, so a target
    // recorded twice appears once.
    private val prefetchQueue = ArrayDeque<ListingTarget>()
    private val prefetchAttempted = mutableSetOf<ListingTarget>()
    private var priorityTarget: ListingTarget? = null
    private var prefetchBlocked = false
    private var windowActive = false
    private var session: LoginSession? = null
    private var rootFolder: FileEntry? = null
    private var activeTarget: ListingTarget? = null
    private var refreshing = false
    private var activeDownload = false
    private var activeUpload = false
    private var pendingUpload: UploadBatch? = null
    private var entryClipboard by mutableStateOf<EntryClipboard?>(null)
    // `@Volatile` makes a write from one worker thread visible to reads on other threads without
    // locking.
    @Volatile
    private var generation = 0L
    @Volatile
    private var favoriteGeneration = 0L
    @Volatile
    private var previewGeneration = 0L
    @Volatile
    private var versionGeneration = 0L
    @Volatile
    private var adminGeneration = 0L

    // Main Compose-observed screen state; the private setter limits writes to this class.
    var state by mutableStateOf(ScreenState())
        private set
    // Compose snapshot list, so adding, removing or replacing an entry triggers recomposition of
    // observers.
    val uploadProgress = mutableStateListOf<UploadProgress>()
    private val imageReceiver = AiImageReceiver(
        ::aiSnapshot,
        ai,
        { start: AiSnapshot, body: JsonObject -> receiveAiImage(start, body) },
    )
    // Compose state counter that starts at 0.
    var uploadBatch by mutableStateOf(0L)
        private set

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
            { api.beginUpload(scope.context, parent, image.name, image.png.size.toLong(), session.idToken).let { it.ticket to it.chunkBytes } },
            { ticket, index, bytes -> api.uploadChunk(scope.context, ticket, index, bytes, session.idToken) },
            { ticket -> created = api.commitUpload(scope.context, ticket, parent, image.name, session.idToken) },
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

    // The AI's drive actions (root and files list a folder) run through the AI action route.
    private fun aiListFolder(command: JsonObject): JsonElement = executeAi(command)

    // Stops the save or upload a screen action started for the AI.
    private fun aiCancelWork() {
        if (activeUpload || activeDownload) cancel()
    }

    // Attachments and generated files alike are saved as new files, never over an existing one.
    private fun aiUploadFiles(start: AiSnapshot, file: AiImage, folderId: String, check: () -> Unit, report: (String) -> Unit) =
        saveAiImage(start, file, folderId, check, report)

    private fun aiSaveFiles(start: AiSnapshot, image: AiImage, folderId: String, check: () -> Unit, report: (String) -> Unit) =
        saveAiImage(start, image, folderId, check, report)

    // Cached AI entries only count while they belong to the current generation.
    fun aiEntry(id: String): FileEntry? =
        state.listing?.entries?.singleOrNull { it.fileId == id }
            ?: aiEntries[id]?.takeIf { aiEntryEpoch == generation }

    /**
     * Nothing happens unless the batch is current, no upload is running and every row is COMPLETE.
     * For example, clearing batch 3 while uploadBatch is 4 is ignored. When the call succeeds, the
     * whole list is emptied.
     */
    fun clearCompletedUploads(batch: Long) {
        if (batch == uploadBatch && !activeUpload && uploadProgress.all { it.status == UploadStatus.COMPLETE })
            uploadProgress.removeAll { it.status == UploadStatus.COMPLETE }
    }

    /**
     * Out-of-range indices are ignored. A null sent keeps the previous byte count and changes only
     * the status.
     */
    private fun updateUploadProgress(index: Int, status: UploadStatus, sent: Long? = null) {
        if (index !in uploadProgress.indices) return
        val previous = uploadProgress[index]
        uploadProgress[index] = previous.copy(
            sentBytes = sent ?: previous.sentBytes,
            status = status,
        )
    }

    fun login(invitationId: String? = null) {
        // A second login while busy is ignored. The generation read after reset() ties this
        // attempt's updates to the current run.
        if (state.busy) return; reset(); val current = generation
        state =
            ScreenState(
                busy = true,
                message = LoginStep.PREPARING.message,
            )
        job = worker.submit {
            try {
                // The WAITING_FOR_BROWSER and BROWSER_UNAVAILABLE steps copy the existing state, so
                // fields such as loginBrowserBusy survive while loginUri is added for the open and
                // copy buttons. Every other step replaces the state outright.
                val loginSession = oauth.signIn(invitationId, { step, uri ->
                    publish(current) {
                        state = if (step == LoginStep.WAITING_FOR_BROWSER || step == LoginStep.BROWSER_UNAVAILABLE)
                            state.copy(
                                busy = true,
                                loginUri = uri,
                                message = step.message,
                            )
                        else
                            ScreenState(busy = true, message = step.message)
                    }
                }, loginBrowser)
                publish(current) {
                    session = loginSession
                    // A scope is picked only when exactly one exists. With [a], a is used; with
                    // [a, b], the user is asked to choose; with none, a not-assigned message is
                    // shown.
                    val scope = loginSession.profile.scopes.singleOrNull()
                    state = ScreenState(
                        profile = loginSession.profile,
                        scope = scope,
                        busy = false,
                        message = when {
                            loginSession.profile.scopes.isEmpty() -> "利用するドライブがまだ割り当てられていません。"
                            scope == null -> "利用するドライブを選んでください。"
                            else -> "ドライブを開いています。"
                        },
                    )
                    persistLogin(loginSession)
                    scheduleRefresh(loginSession)
                    // The root listing and favorites load only when a scope was resolved
                    // automatically.
                    if (scope != null) {
                        root()
                        reloadFavorites()
                    }
                }
            } catch (error: Exception) {
                // Interruption, cancellation or a newer generation end the task without touching
                // state.
                if (error is InterruptedException || error is CancellationException || current != generation) return@submit
                // Errors that are not LoginFailure are wrapped as failures of the CHALLENGE stage
                // before the message is built.
                val failure = error as? LoginFailure ?: LoginFailure(LoginStage.CHALLENGE, error)
                api.checkAfterLoginFailure(failure)
                publish(current) {
                    state = ScreenState(message = loginFailureMessage(failure))
                }
            }
        }
    }

    fun openLoginPage() {
        val uri = state.loginUri ?: return
        // Acts only while a login is in progress and no browser launch is already pending.
        if (!state.busy || state.loginBrowserBusy) return
        val current = generation
        state = state.copy(loginBrowserBusy = true)
        browserJob = browserWorker.submit {
            val message = try {
                loginBrowser(uri); LoginStep.WAITING_FOR_BROWSER.message
            } catch (_: Exception) {
                LoginStep.BROWSER_UNAVAILABLE.message
            }
            publish(current) {
                // The busy flag is cleared only if the login URI has not changed since the launch
                // started.
                if (state.loginUri == uri) state = state.copy(loginBrowserBusy = false, message = message)
            }
        }
    }

    fun copyLoginPage() {
        val uri = state.loginUri ?: return
        val message = try {
            // The URI is copied in its ASCII form; any clipboard exception falls through to the
            // retry message.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(uri.toASCIIString()), null)
            "ログインURLをコピーしました。ブラウザーのアドレス欄に貼り付けてください。"
        } catch (_: Exception) {
            "コピーできませんでした。もう一度お試しください。"
        }
        state = state.copy(message = message)
    }

    fun prepareInvitation() {
        // expiresAt is compared in whole seconds. With expiresAt 1000 and a clock at 999.5 s, 999
        // < 1000, so the session still counts.
        val current = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }
        val token = current?.idToken
        if (
            state.profile?.role != "admin" ||
            state.invitationBusy ||
            current == null ||
            token == null
        ) {
            return
        }
        // Earlier invitation results and connections are cleared before the fetch starts.
        state = state.copy(
            invitationBusy = true,
            invitationMessage = null,
            invitation = null,
            adminConnections = emptyList(),
        )
        val currentAdminGeneration = adminGeneration
        adminJob = adminWorker.submit {
            try {
                val connections = api.adminConnections(token).items
                publishAdmin(currentAdminGeneration) {
                    state = state.copy(
                        invitationBusy = false,
                        adminConnections = connections,
                    )
                }
            } catch (_: Exception) {
                publishAdmin(currentAdminGeneration) {
                    state = state.copy(
                        invitationBusy = false,
                        invitationMessage = "Xdriveの接続先を取得できませんでした。閉じてから開き直してください。",
                    )
                }
            }
        }
    }

    fun inviteUser(email: String, assignment: InvitationAssignment?, role: String) {
        if (state.profile?.role != "admin" || state.invitationBusy) return
        // Any role other than user or admin throws IllegalArgumentException before any state
        // changes.
        require(role in setOf("user", "admin"))
        val current = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }
        val token = current?.idToken
        // With no session, or an expired one, the user is logged out instead of being invited.
        if (token == null) {
            logout()
            return
        }
        state = state.copy(invitationBusy = true, invitationMessage = null, invitation = null)
        val currentAdminGeneration = adminGeneration
        adminJob = adminWorker.submit {
            try {
                val invitation = try {
                    api.invite(
                        email.trim(),
                        token,
                        assignment,
                        role,
                    )
                } catch (error: ApiError) {
                    // Only invitation_exists is recovered here, by storing a pending assignment if
                    // one was given and then renewing the existing invitation. Errors from this
                    // recovery also reach the outer catch.
                    if (error.code != "invitation_exists") throw error
                    if (assignment != null) api.setPendingAssignment(email.trim(), assignment, token)
                    api.renewInvitation(api.lookupInvitation(email.trim(), token).invitationId, token)
                }
                publishAdmin(currentAdminGeneration) {
                    state = state.copy(
                        invitationBusy = false,
                        invitation = invitation,
                    )
                }
            } catch (error: Exception) {
                // Each API error code maps to its own message. Exceptions that are not ApiError,
                // and unknown codes, get the generic retry text.
                publishAdmin(currentAdminGeneration) {
                    state = state.copy(
                        invitationBusy = false,
                        invitationMessage = when ((error as? ApiError)?.code) {
                            "invitation_unavailable" -> "登録の期限か状態が変わりました。利用者管理で案内メールを確認してください。"
                            "invitation_exists" -> "このメールアドレスには有効な招待があります。"
                            "already_registered" -> "このメールアドレスは登録済みです。"
                            "connect_required" -> "このXdrive IDの接続準備が完了していません。招待は作成していません。"
                            "invitation_role_mismatch" -> "このメールアドレスは、別の役割で案内中です。ユーザー管理で登録内容を確認してください。"
                            "unsupported" -> "現在は書込み権限を設定できません。閲覧のみを選んでください。"
                            "auth_required" -> "再ログインしてから招待してください。"
                            "access_denied" -> "招待する権限がありません。"
                            else -> "招待を作成できませんでした。再試行してください。"
                        },
                    )
                }
            }
        }
    }

    fun recoverInvitation(email: String, renew: Boolean = false) {
        if (state.profile?.role != "admin" || state.invitationBusy) return
        // expiresAt is in seconds and is compared with the current time in whole seconds. For
        // example, with expiresAt 1000 and a clock of 999,500 ms (999 s), the token is used. An
        // expired or missing session makes this method return silently.
        val idToken = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken ?: return
        // The previous lookup and banner are cleared first, so no stale invitation shows while the
        // new request runs.
        state = state.copy(invitation = null, invitationBusy = true, invitationMessage = null)
        val current = adminGeneration
        adminJob = adminWorker.submit(Runnable {
            try {
                val lookup = api.lookupInvitation(email, idToken)
                // Renewing takes two calls, and it needs the invitationId from the lookup. If
                // either call fails, the flow goes to the same catch and shows the same banner.
                val result = if (renew) api.renewInvitation(lookup.invitationId, idToken) else lookup
                publishAdmin(current) {
                    state = state.copy(invitation = result, invitationBusy = false, invitationMessage = null)
                }
            } catch (error: Exception) {
                publishAdmin(current) {
                    state = state.copy(invitationBusy = false, invitationMessage = "招待を確認できませんでした。初回ログイン済み・取消・接続状態を確認してください。")
                }
            }
        })
    }

    fun clearInvitation() {
        // Does nothing while an invitation request is running.
        if (!state.invitationBusy)
            state = state.copy(invitation = null, invitationMessage = null)
    }

    fun lookupAdminUser(email: String) {
        // Also blocked while an invitation request runs, so user lookups and invitation work never
        // overlap.
        if (state.profile?.role != "admin" || state.adminBusy || state.invitationBusy) return
        // Unlike recoverInvitation, a missing or expired session here leads to logout.
        val idToken = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken ?: return logout()
        val normalized = email.trim().lowercase()
        state = state.copy(adminUser = null, adminUserEmail = null, adminBusy = true, adminMessage = null)
        val current = adminGeneration
        adminJob = adminWorker.submit(Runnable {
            try {
                val user = api.lookupUser(normalized, idToken)
                // Connections are fetched only for registered users; any other status gets an
                // empty list.
                val connections = if (user.status == "registered") api.adminConnections(idToken).items else emptyList()
                publishAdmin(current) {
                    state = state.copy(adminUser = user, adminUserEmail = normalized, adminConnections = connections, adminBusy = false)
                }
            } catch (failure: Exception) {
                publishAdmin(current) {
                    // Only ApiError codes select a specific message. Any other exception falls
                    // through to the generic retry message.
                    val message = when ((failure as? ApiError)?.code) {
                        "auth_required", "access_denied" -> "管理者権限を確認できません。再ログインしてください。"
                        "invalid_input" -> "メールアドレスを確認してください。"
                        else -> "ユーザーを確認できませんでした。再試行してください。"
                    }
                    state = state.copy(adminBusy = false, adminMessage = message)
                }
            }
        })
    }

    fun loadAdminDirectory() {
        if (state.profile?.role != "admin" || state.adminBusy) return
        val idToken = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken ?: return logout()
        state = state.copy(adminBusy = true, adminMessage = null)
        val current = adminGeneration
        adminJob = adminWorker.submit(Runnable {
            try {
                val directory = api.adminUsers(idToken)
                // The two requests run one after another. If either fails, the old directory and
                // connections stay and only the banner changes.
                val connections = api.adminConnections(idToken).items
                publishAdmin(current) { state = state.copy(adminDirectory = directory, adminConnections = connections, adminBusy = false) }
            } catch (error: Exception) {
                publishAdmin(current) { state = state.copy(adminBusy = false, adminMessage = "利用者一覧を取得できませんでした。更新してください。") }
            }
        })
    }

    fun changeAdminUserRole(user: AdminDirectoryUser, role: String) {
        // The session snapshot supplies the token without an expiry check, and it is compared by
        // identity later to detect a session switch.
        val previous = session ?: return
        // The role must be "user" or "admin" and must differ from the current one. roleTargetId
        // must be set, and the user must still be in the loaded directory.
        if (state.profile?.role != "admin" || state.adminBusy || role !in setOf("user", "admin") || role == user.role || user.roleTargetId == null || user !in state.adminDirectory?.items.orEmpty()) return
        val current = adminGeneration
        state = state.copy(adminBusy = true, adminMessage = null)
        adminJob = adminWorker.submit(Runnable {
            // Records whether setUserRole succeeded, so the catch can tell a saved change from an
            // unknown result.
            var saved = false
            try {
                api.setUserRole(user, role, previous.idToken); saved = true
                val profile = api.me(previous.idToken)
                // A different account means the session no longer belongs to the caller. The
                // thrown error reaches the catch with saved already true, so the "saved, please
                // refresh" banner is shown.
                if (profile.accountId != previous.profile.accountId) throw ApiError("auth_required")
                // If the caller removed their own admin role, the directory is dropped and the
                // connections are emptied in the update below.
                val directory = if (profile.role == "admin") api.adminUsers(previous.idToken) else null
                publishAdmin(current) {
                    if (session !== previous) return@publishAdmin
                    // Keeps the snapshot's tokens and expiry but replaces the profile with the
                    // freshly fetched one.
                    session = LoginSession(previous.idToken, previous.refreshToken, previous.expiresAt, profile)
                    state = state.copy(profile = profile, adminDirectory = directory, adminConnections = if (profile.role == "admin") state.adminConnections else emptyList(), adminBusy = false, adminMessage = "${user.email} の役割を「${roleLabel(role)}」に変更しました。")
                }
            } catch (error: Exception) {
                publishAdmin(current) {
                    if (session !== previous) return@publishAdmin
                    state = state.copy(adminBusy = false, adminMessage = when {
                        (error as? ApiError)?.code == "last_admin" -> "最後の管理者は利用者に変更できません。先に別の人を管理者にしてください。"
                        (error as? ApiError)?.code == "role_changed" -> "登録内容が変わりました。一覧を更新して、役割を確認してください。"
                        saved -> "変更を保存しました。現在の役割を確認するため、一覧を更新してください。"
                        else -> "変更結果を確認できません。一覧を更新して、役割を確認してください。"
                    })
                    // When the caller's own role change was saved but confirmation failed, the
                    // profile is rechecked.
                    if (saved && user.accountId == previous.profile.accountId) checkProfile()
                }
            }
        })
    }

    fun changeAdminUserLifecycle(user: AdminDirectoryUser, action: String) {
        val previous = session ?: return
        if (state.profile?.role != "admin" || state.adminBusy || action !in setOf("disable", "enable", "delete") || user.lifecycleVersion == null || user !in state.adminDirectory?.items.orEmpty()) return
        val current = adminGeneration
        state = state.copy(adminBusy = true, adminMessage = null)
        adminJob = adminWorker.submit(Runnable {
            var saved = false
            try {
                // A false result is turned into an exception, so it reaches the catch with saved
                // still false.
                if (!api.changeUserLifecycle(user, action, previous.idToken)) throw ContractError()
                saved = true
                // Disabling or deleting one's own account ends the current session.
                if (user.accountId == previous.profile.accountId && action != "enable") {
                    // Disabling or deleting one's own account skips the directory reload and logs
                    // out, but only if the snapshot is still the current session.
                    publishAdmin(current) { if (session === previous) finishLogout(false) }
                } else {
                    val directory = api.adminUsers(previous.idToken)
                    publishAdmin(current) {
                        if (session === previous) state = state.copy(adminDirectory = directory, adminBusy = false, adminMessage = "${user.email}：${userLifecycleLabel(action)}しました。")
                    }
                }
            } catch (error: Exception) {
                publishAdmin(current) {
                    if (session !== previous) return@publishAdmin
                    state = state.copy(adminBusy = false, adminMessage = when {
                        (error as? ApiError)?.code == "last_admin" -> "最後の管理者は停止・削除できません。先に別の人を管理者にしてください。"
                        (error as? ApiError)?.code == "user_changed" -> "登録内容が変わりました。一覧を更新して、確認してください。"
                        saved -> "処理を保存しました。一覧を更新して確認してください。"
                        else -> "結果を確認できません。一覧を更新して確認してください。"
                    })
                    // Runs for one's own disable or delete whether or not the change was saved,
                    // because the account may no longer be usable.
                    if (user.accountId == previous.profile.accountId && action != "enable") checkProfile()
                }
            }
        })
    }

    fun assignAdminUser(
        email: String,
        connection: AdminConnection,
        targetUid: String,
        displayName: String,
        accessMode: String,
        scopeId: String? = null,
        onSaved: (String) -> Unit = {},
    ) {
        // An email missing from the loaded directory makes the call do nothing.
        val user = state.adminDirectory?.items?.firstOrNull { it.email == email } ?: return
        val accountId = user.accountId
        // Every failed check returns silently, without a message. The adminBusy check keeps a
        // second assignment from starting while one is in flight.
        if (
            state.profile?.role != "admin" || user.status !in setOf("registered", "pending") ||
            connection !in state.adminConnections || state.adminBusy ||
            targetUid.isBlank() || displayName.isBlank() || accessMode !in setOf("read", "write")
        ) return
        // expiresAt is in epoch seconds, so the current time is divided down to match. For
        // example, expiresAt 1000 at 1,000,500 ms gives 1000, which is not greater, so the user is
        // logged out.
        val token = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken ?: run {
            logout(); return
        }
        val assignment = InvitationAssignment(
            connectionId = connection.connectionId,
            connectionGeneration = connection.connectionGeneration,
            targetUid = targetUid.trim(),
            displayName = displayName.trim(),
            accessMode = accessMode,
        )
        // Set before submitting, so a repeated call stops at the adminBusy guard.
        state = state.copy(adminBusy = true, adminMessage = null)
        val current = adminGeneration
        adminJob = adminWorker.submit {
            try {
                // A pending user gets a preset assignment and no scope id back. A registered user
                // with no accountId throws ContractError, which ends in the generic failure
                // message.
                val assignedScopeId = if (user.status == "pending") {
                    api.setPendingAssignment(email, assignment, token)
                    null
                } else {
                    api.assign(
                        AssignmentRequest(
                            accountId ?: throw ContractError(),
                            connection.connectionId,
                            connection.connectionGeneration,
                            assignment.targetUid,
                            assignment.displayName,
                            accessMode,
                            scopeId,
                        ),
                        token,
                    ).context.scopeId
                }
                // Fetched after the write, so the directory shown reflects it.
                val refreshed = api.adminUsers(token)
                // If no scope id was returned, the user's only scope in the refreshed list is
                // used. Zero or several scopes give null and throw, which reports failure even
                // though the write already succeeded.
                val selectedScopeId = assignedScopeId
                    ?: refreshed.items.firstOrNull { it.email == email }
                        ?.scopes?.singleOrNull()?.scopeId
                    ?: throw ContractError()
                publishAdmin(current) {
                    state = state.copy(
                        adminBusy = false,
                        adminDirectory = refreshed,
                        adminMessage = if (user.status == "pending") {
                            "割当を事前設定しました。本人確認後の初回ログインから利用できます。"
                        } else {
                            "割当を保存しました。利用者の画面で「割当を更新」を押すと反映されます。"
                        },
                    )
                    onSaved(selectedScopeId)
                    // Reloads the profile when the admin has just changed their own assignment.
                    if (accountId == state.profile?.accountId) checkProfile()
                }
            } catch (error: Exception) {
                publishAdmin(current) {
                    state = state.copy(
                        adminBusy = false,
                        adminMessage = when ((error as? ApiError)?.code) {
                            "access_denied" -> "管理者権限を確認できません。再ログインしてください。"
                            "auth_required" -> "管理者権限を確認できません。再ログインしてください。"
                            "user_unavailable" -> "ユーザーはまだ登録されていないか、利用停止中です。"
                            "connect_required" -> "このXdrive IDの接続準備が完了していません。"
                            "assignment_exists" -> "同じXdrive IDの割当があります。既存の割当を選んで変更してください。"
                            "assignment_unavailable" -> "割当が変更されました。利用者一覧を更新してください。"
                            "invitation_unavailable" -> "招待の期限か状態が変わりました。招待IDと利用者一覧を確認してください。"
                            "invalid_input" -> "Xdrive UIDと表示名を確認してください。"
                            else -> "割当の結果を確認できません。「一覧を更新」で状態を確認してください。"
                        },
                    )
                }
            }
        }
    }

    fun revokeAdminAssignment(
        email: String,
        accountId: String?,
        scopeId: String,
        onRevoked: () -> Unit = {},
    ) {
        // The email and accountId must match one directory entry. A null accountId can match a
        // pending entry.
        if (
            state.profile?.role != "admin" || state.adminBusy ||
            state.adminDirectory?.items?.any { it.email == email && it.accountId == accountId } != true
        ) return
        val token = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken ?: run {
            logout(); return
        }
        state = state.copy(adminBusy = true, adminMessage = null)
        val current = adminGeneration
        adminJob = adminWorker.submit {
            try {
                // A pending user has no account, so the preset is cleared by passing null instead
                // of revoking a scope.
                if (accountId == null) api.setPendingAssignment(email, null, token)
                else api.revokeAssignment(accountId, scopeId, token)
                val refreshed = api.adminUsers(token)
                publishAdmin(current) {
                    state = state.copy(
                        adminBusy = false,
                        adminDirectory = refreshed,
                        adminMessage = "割当を解除しました。",
                    )
                    onRevoked()
                    if (accountId == state.profile?.accountId) checkProfile()
                }
            } catch (error: Exception) {
                publishAdmin(current) {
                    state = state.copy(
                        adminBusy = false,
                        adminMessage = "解除結果を確認できません。利用者一覧を更新してください。",
                    )
                }
            }
        }
    }

    fun selectScope(scope: Scope) {
        // Only scopes listed in the profile are accepted, and never while busy.
        if (state.busy || scope !in (state.profile?.scopes.orEmpty())) return
        // AI work, prefetch, requests, cache, preview, upload tracking and clipboard are all
        // cleared before the state is replaced, so nothing from the old scope carries over.
        ai.cancel()
        stopPrefetch()
        resetRequest(); resetFavoriteRequest()
        cache.clear()
        cancelPreview()
        resources.clear()
        uploadProgress.clear()
        pendingUpload = null
        rootFolder = null
        entryClipboard = null
        // Fields not passed here take ScreenState defaults, which resets all other per-scope
        // screen data.
        state = ScreenState(profile = state.profile, scope = scope, busy = false, message = "ドライブを開いています。", invitation = state.invitation, invitationBusy = state.invitationBusy, invitationMessage = state.invitationMessage, adminUser = state.adminUser, adminDirectory = state.adminDirectory, adminUserEmail = state.adminUserEmail, adminConnections = state.adminConnections, adminBusy = state.adminBusy, adminMessage = state.adminMessage)
        root(); reloadFavorites()
    }

    /**
     * Re-fetches the profile for the current session and rebuilds the screen from it. It does
     * nothing while busy or signing in, and logs out if the token has already expired.
     */
    fun checkProfile() {
        val activeSession = session ?: return
        if (state.busy || state.authBusy) return
        // expiresAt is in epoch seconds, so the millisecond clock is divided by 1000 before
        // comparing.
        if (activeSession.expiresAt <= System.currentTimeMillis() / 1000) return logout()
        // Captured before the state is replaced so the same drive can be reselected after the
        // refresh.
        val preserveScopeId = state.scope?.context?.scopeId
        // Everything derived from the old profile is dropped first so no listing, preview or
        // clipboard entry outlives a changed assignment.
        cancelPreview()
        stopPrefetch()
        resetFavoriteRequest()
        cache.clear()
        rootFolder = null
        entryClipboard = null
        resetRequest()
        val expected = generation
        state = state.copy(
            busy = true,
            message = "ドライブの割当を確認しています。",
        )
        job = worker.submit {
            try {
                val profile = api.me(activeSession.idToken)
                // A different account behind the same token is routed to the catch block as
                // auth_required, which logs out.
                if (profile.accountId != activeSession.profile.accountId) throw ApiError("auth_required")
                publish(expected) {
                    val renewed = LoginSession(activeSession.idToken, activeSession.refreshToken, activeSession.expiresAt, profile).also { session = it }
                    // For example, if the preserved scope is gone and the profile has exactly one
                    // scope, that scope is chosen; with two or more it stays null and the user is
                    // asked to pick.
                    val renewedScope = profile.scopes.firstOrNull { scope -> scope.context.scopeId == preserveScopeId }
                        ?: profile.scopes.singleOrNull()
                    // A fresh ScreenState clears the listing and busy flags but carries over the
                    // invitation and admin fields unchanged.
                    state = ScreenState(
                        profile = profile, scope = renewedScope,
                        message = when {
                            profile.scopes.isEmpty() -> "利用するドライブがまだ割り当てられていません。"
                            renewedScope == null -> "利用するドライブを選んでください。"
                            else -> "ドライブを開いています。"
                        },
                        invitation = state.invitation,
                        invitationBusy = state.invitationBusy,
                        invitationMessage = state.invitationMessage,
                        adminUser = state.adminUser,
                        adminDirectory = state.adminDirectory,
                        adminUserEmail = state.adminUserEmail,
                        adminConnections = state.adminConnections,
                        adminBusy = state.adminBusy,
                        adminMessage = state.adminMessage,
                    )
                    scheduleRefresh(renewed)
                    if (renewedScope != null) {
                        root()
                        reloadFavorites()
                    }
                }
            } catch (error: Exception) {
                publish(expected) {
                    // Only auth_required and access_denied end the session; any other failure
                    // keeps it and asks for a retry.
                    if (error is ApiError && error.code in setOf("auth_required", "access_denied")) {
                        logout()
                    } else {
                        state = state.copy(busy = false, message = "割当を確認できませんでした。再試行してください。")
                    }
                }
            }
        }
    }

    fun root() {
        val scope = state.scope ?: return
        // The root has no parents, no folder id and an empty path.
        runListing(emptyList(), null, emptyList()) { token -> loadRoot(scope, token) }
    }

    fun open(folder: FileEntry) {
        val listing = state.listing ?: return
        // Only folders from the listing currently on screen that permit listing can be opened.
        if (!folder.isFolder || !folder.canList || folder !in listing.entries) return
        runListing(knownAncestors(folder.path), folder.fileId, folder.path) { token -> openFolder(listing, folder, token) }
    }

    // Resolves each ancestor of the path from the known folders, falling back to the cache.
    private fun knownAncestors(path: List<String>): List<FileEntry> {
        val context = state.scope?.context ?: return emptyList()
        val known = state.parents + listOfNotNull(state.listing?.folder, rootFolder)
        // For path ["a","b"] this looks up [] and ["a"]; ancestors found in neither place are
        // dropped, so the result can be shorter than the path.
        return path.indices.mapNotNull { index ->
            val ancestorPath = path.take(index)
            known.firstOrNull { it.path == ancestorPath }
                ?: cache.folder(context, ancestorPath)
        }
    }

    fun back() {
        val folder = state.listing?.folder ?: return
        // A folder at path ["a","b","c"] goes back to depth 2, its parent ["a","b"].
        if (folder.path.isNotEmpty()) openAncestor(folder.path.lastIndex)
    }

    fun openAncestor(depth: Int) {
        val scope = state.scope ?: return
        val listing = state.listing ?: return
        // depth must index into the current path; depth 0 means the root, which has its own
        // listing call.
        if (depth !in listing.folder.path.indices || state.authBusy) return
        if (depth == 0) return root()
        val path = listing.folder.path.take(depth)
        val ancestors = knownAncestors(listing.folder.path)
        // When no known ancestor matches, the folder's own parentId is used, but only for the
        // immediate parent, the one depth where it is correct.
        val folderId = ancestors.firstOrNull { it.path == path }?.fileId
            ?: listing.folder.parentId?.takeIf { depth == listing.folder.path.lastIndex }
        // For depth 2, only ancestors shorter than 2 that are prefixes of the target path become
        // its breadcrumb.
        val parents = ancestors.filter { it.path.size < depth && path.take(it.path.size) == it.path }
        runListing(parents, folderId, path, unavailableMessage = "この場所を開けません。移動・削除・権限変更を確認してください。") { token ->
            loadAncestors(listing, ancestors, depth, scope, token)
        }
    }

    fun more() {
        val listing = state.listing ?: return
        // Paging is skipped while busy or while a cached listing is shown, and needs a next
        // cursor.
        if (state.busy || state.cached) return
        val cursor = listing.nextCursor ?: return
        runListing(state.parents, listing.folder.fileId, listing.folder.path, listing) { token -> loadMore(listing, cursor, token) }
    }

    fun reloadCurrent() {
        val listing = state.listing
        val folder = listing?.folder
        val scope = state.scope ?: return
        // Storage figures are refreshed even when the reload then falls through to the root
        // listing.
        resources.refreshStorage()
        if (folder == null || folder.path.isEmpty()) return root()
        runListing(state.parents, folder.fileId, folder.path) { token -> reloadFolder(scope, folder, token) }
    }

    fun canSave(file: FileEntry): Boolean {
        val listing = state.listing ?: return false
        // Saving needs a staging directory, an idle non-cached view, a matching scope and a file
        // that sits directly in the listed folder with a permitted, supported download capability.
        return downloadStagingDirectory() != null
            && !state.busy && !state.cached && !state.authBusy
            && state.scope?.context == listing.context
            && !file.isFolder && file in listing.entries && file.parentId == listing.folder.fileId && file.path.dropLast(1) == listing.folder.path
            && file.capabilities.any { it.operation == "download" && it.permitted && it.supported }
    }

    fun preview(file: FileEntry) {
        val listing = state.listing ?: return
        // Any file that can't be downloaded clears the preview instead of loading one.
        if (state.scope?.context != listing.context || file !in listing.entries || file.isFolder || file.capabilities.none { it.operation == "download" && it.permitted && it.supported }) return clearPreview()
        val activeSession = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 } ?: return logout()
        cancelPreview()
        // The preview counter is captured here; the stop check in loadPreview and the result check
        // below both compare against it.
        val expectedPreview = previewGeneration
        val context = listing.context
        val listedFolderId = listing.folder.fileId
        state = state.copy(
            previewBusy = true,
            previewFileId = file.fileId,
            preview = null,
        )
        previewJob = previewWorker.submit {
            val preview = try {
                // The first lambda lets loading stop early once another preview has started or the
                // session has expired; the second fetches one byte range of the file.
                loadPreview(
                    file,
                    { previewGeneration == expectedPreview && activeSession.expiresAt > System.currentTimeMillis() / 1000 },
                    { offset, length -> previewContent(context, file, activeSession, offset, length) },
                )
            } catch (error: Exception) {
                // API error codes map to three messages; any other exception gets the connection
                // message.
                PreviewResult.Unavailable(when ((error as? ApiError)?.code) {
                    "auth_required", "access_denied", "scope_changed" -> "現在の権限を確認できません。再ログインしてください。"
                    "file_unavailable", "file_changed" -> "ファイルが変更されました。一覧を更新してください。"
                    else -> "プレビューを取得できません。接続を確認してください。"
                })
            }
            SwingUtilities.invokeLater {
                // A result for a preview that is no longer shown is released instead of stored.
                if (
                    previewGeneration != expectedPreview
                    || state.scope?.context != context
                    || state.listing?.folder?.fileId != listedFolderId
                    || state.previewFileId != file.fileId
                ) {
                    // Closing releases whatever the discarded result holds, since nothing else
                    // will reference it.
                    preview.close()
                } else state = state.copy(previewBusy = false, preview = preview)
            }
        }
    }

    fun clearPreview() {
        // Returns early when nothing is set, so no identical state is rebuilt.
        if (state.previewFileId == null && !state.previewBusy && state.preview == null) return
        cancelPreview()
        state = state.copy(previewFileId = null, previewBusy = false, preview = null)
    }

    private fun cancelPreview() {
        previewGeneration += 1L
        previewJob?.cancel(true)
        previewJob = null
        // Closes the current preview before the state copy drops its reference.
        state.preview?.close()
    }

    fun loadVersions(file: FileEntry) {
        val listing = state.listing ?: return
        // The file must belong to the listing for the active scope, and folders have no version
        // history.
        if (state.scope?.context != listing.context || file !in listing.entries || file.isFolder) return
        if (file.capabilities.none { it.operation == "download" && it.permitted && it.supported }) return
        // Session expiry is held in epoch seconds.
        val activeSession = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }
        // Expiry is compared in whole seconds. For example, expiresAt 1000 with a clock of 999500
        // ms gives 999, so the session passes. A missing or expired session logs out instead.
        if (activeSession == null) {
            logout()
            return
        }
        // This cancels any earlier job and bumps the counter before it is captured, so only this
        // request's callback can match.
        clearVersions()
        val expected = versionGeneration
        val context = listing.context
        val folderId = listing.folder.fileId
        state = state.copy(
            versionFileId = file.fileId,
            versionsBusy = true,
            versions = emptyList(),
            versionsMessage = null,
        )
        // The worker catches every Exception, so the pair is either the versions with a null
        // message or null with a message.
        versionJob = versionWorker.submit(Runnable {
            val result = try {
                api.versions(context, file, activeSession.idToken) to null
            } catch (error: Exception) {
                // A non-ApiError has a null code and falls to the generic connection message.
                null to when ((error as? ApiError)?.code) {
                    "auth_required", "scope_changed", "access_denied" -> "現在の権限を確認できません。再ログインしてください。"
                    "file_unavailable", "file_changed" -> "ファイルが変更されました。一覧を更新してください。"
                    "unsupported" -> "版履歴はこの接続では利用できません。"
                    else -> "版履歴を取得できません。接続を確認してください。"
                }
            }
            SwingUtilities.invokeLater {
                // Drop results of a request that was superseded or whose view has changed.
                if (versionGeneration == expected &&
                    state.scope?.context == context &&
                    state.listing?.folder?.fileId == folderId &&
                    state.versionFileId == file.fileId
                ) {
                    // On failure the list stays empty and the message is shown.
                    state = state.copy(
                        versionsBusy = false,
                        versions = result.first ?: emptyList(),
                        versionsMessage = result.second,
                    )
                }
            }
        })
    }

    /**
     * The counter is bumped and the job cancelled even when the state is already empty, so pending
     * callbacks are still dropped.
     */
    fun clearVersions() {
        versionGeneration += 1L
        versionJob?.cancel(true)
        versionJob = null
        if (state.versionFileId != null || state.versionsBusy || state.versions.isNotEmpty() || state.versionsMessage != null) {
            state = state.copy(
                versionFileId = null,
                versionsBusy = false,
                versions = emptyList(),
                versionsMessage = null,
            )
        }
    }

    fun save(file: FileEntry, destination: Path) {
        saveTargets(listOf(file to destination))
    }

    fun saveMany(files: List<FileEntry>, directory: Path) {
        // An empty list or repeated fileIds saves nothing.
        if (files.isEmpty() || files.map { it.fileId }.toSet().size != files.size) return
        val base = directory.toAbsolutePath().normalize()
        val targets = files.map { it to base.resolve(it.name).normalize() }
        // A whole batch is rejected if any name escapes the directory. For example, "../x"
        // normalizes outside base, and "." normalizes to base itself.
        if (targets.any { (_, target) -> target == base || !target.startsWith(base) }) return
        saveTargets(targets)
    }

    /**
     * The destination defaults to the current folder. It must be that folder or a listed folder
     * entry with a permitted, supported create_file capability.
     */
    fun canUpload(destination: FileEntry? = null): Boolean {
        val current = state.listing ?: return false
        val target = destination ?: current.folder
        return !state.busy && !state.authBusy && !state.cached &&
            state.scope?.accessMode == "write" &&
            state.scope?.context == current.context &&
            target.isFolder &&
            (target == current.folder || target in current.entries) &&
            target.capabilities.any { it.operation == "create_file" && it.permitted && it.supported }
    }

    /**
     * This is the shared gate for entry operations. The entry must be in listing.entries, so the
     * current folder itself never qualifies.
     */
    private fun canOperate(entry: FileEntry, operation: String): Boolean {
        val listing = state.listing ?: return false
        return !state.busy && !state.cached && !state.authBusy &&
            state.scope?.accessMode == "write" &&
            state.scope?.context == listing.context &&
            entry in listing.entries &&
            entry.capabilities.any { it.operation == operation && it.permitted && it.supported }
    }

    fun canRename(entry: FileEntry): Boolean = canOperate(entry, "rename")

    fun canCopy(entry: FileEntry): Boolean = canOperate(entry, "copy")

    /**
     * Cutting is checked against the "move" capability.
     */
    fun canCut(entry: FileEntry): Boolean = canOperate(entry, "move")

    fun canDelete(entry: FileEntry): Boolean = canOperate(entry, "delete")

    /**
     * Every entry must pass the copy or cut gate. The destination may be a listed entry, a parent
     * in state.parents, or the current folder.
     */
    fun canDropEntries(entries: List<FileEntry>, destination: FileEntry, copy: Boolean = false): Boolean {
        val listing = state.listing ?: return false
        return entries.isNotEmpty() &&
            entries.all { if (copy) canCopy(it) else canCut(it) } &&
            (destination in listing.entries || destination in state.parents || destination == listing.folder) &&
            acceptsInternalDrop(entries, destination, copy)
    }

    fun reportDragUnavailable() {
        state = state.copy(
            fileNotice = FileNotice.info(
                if (state.scope?.accessMode == "read") {
                    "このドライブは閲覧のみです。移動やアップロードはできません。"
                } else {
                    "この項目は現在移動できません。"
                },
            ),
        )
    }

    fun canCreateFolder(): Boolean {
        val folder = state.listing?.folder ?: return false
        return !state.busy && !state.cached && !state.authBusy &&
            state.scope?.accessMode == "write" &&
            folder.capabilities.any { it.operation == "create_folder" && it.permitted && it.supported }
    }

    fun copyEntries(entries: List<FileEntry>, cut: Boolean) {
        val listing = state.listing ?: return
        if (entries.isEmpty() || entries.map { it.fileId }.toSet().size != entries.size) return
        if (entries.any { if (cut) !canCut(it) else !canCopy(it) }) return
        // The system clipboard is marked first. If that fails, an error is reported and
        // entryClipboard is left unchanged.
        val marker = try {
            fileClipboard.markEntries()
        } catch (_: Exception) {
            uploadError("クリップボードへコピーできませんでした。")
            return
        }
        // Keeps the listing context so a later paste can be tied to where the entries came from.
        entryClipboard = EntryClipboard(listing.context, entries, cut, marker)
        state = state.copy(
            fileNotice = FileNotice.info(
                if (cut) {
                    "${entries.size}件を移動先へ貼り付けてください。"
                } else {
                    "${entries.size}件をコピー先へ貼り付けてください。"
                },
            ),
        )
    }

    /**
     * Pasting needs an idle, non-cached, writable view in the clipboard's context, and a folder
     * target that is the current folder, a listed entry or a parent.
     */
    fun canPasteEntries(destination: FileEntry? = null): Boolean {
        val clipboard = entryClipboard ?: return false
        // The system clipboard must still carry this clipboard's marker, so copying something else
        // elsewhere disables the paste.
        if (!fileClipboard.containsEntries(clipboard.marker)) return false
        val listing = state.listing ?: return false
        val target = destination ?: listing.folder
        return !state.busy && !state.cached && !state.authBusy && state.scope?.accessMode == "write" &&
            clipboard.context == listing.context && target.isFolder &&
            (target == listing.folder || target in listing.entries || target in state.parents) &&
            clipboard.entries.all { entry ->
                val operation = if (entry.isFolder) "create_folder" else "create_file"
                // Folders need create_folder and files need create_file, so a mix of one folder
                // and one file requires both on the target.
                target.capabilities.any { it.operation == operation && it.permitted && it.supported }
            }
    }

    /**
     * True only when the paste is allowed and at least one clipboard entry is a folder.
     */
    fun pasteNeedsFolderConfirmation(destination: FileEntry? = null): Boolean =
        canPasteEntries(destination) && entryClipboard?.entries?.any { it.isFolder } == true

    fun pasteEntries(destination: FileEntry? = null): Boolean {
        if (!canPasteEntries(destination)) return false
        val clipboard = entryClipboard ?: return false
        val listing = state.listing ?: return false
        val target = destination ?: listing.folder
        // Cutting entries into the folder they already live in makes no server call; the clipboard
        // is cleared and an info notice is shown.
        if (clipboard.cut && clipboard.entries.all { it.parentId == target.fileId }) {
            entryClipboard = null
            state = state.copy(
                fileNotice = FileNotice.info("同じフォルダーへの移動は不要です。")
            )
            return true
        }
        if (clipboard.entries.any {
                // Path prefix test: a folder at path [a, b] is refused for targets at [a, b] or
                // [a, b, c], meaning itself or anything inside it.
                it.isFolder && target.path.take(it.path.size) == it.path
            }
        ) {
            state = state.copy(
                fileNotice = FileNotice.error("フォルダー自身やその内側には貼り付けできません。")
            )
            return true
        }
        // A cut clipboard is cleared only if it still equals the one captured here, so a newer cut
        // made meanwhile survives.
        runEntryOperation(
            "${clipboard.entries.size}件を処理しています。",
            onSuccess = {
                cache.discard(listing.context, target.fileId, target.path)
                if (clipboard.cut && entryClipboard == clipboard) entryClipboard = null
            }
        ) { token ->
            pasteEntriesOp(target, listing, clipboard, token)
        }
        return true
    }

    fun renameEntry(entry: FileEntry, name: String) {
        // Unchanged names and names rejected by safePathPart are ignored silently.
        if (!canRename(entry) || name == entry.name || !name.isSafePathPart()) return
        val listing = state.listing ?: return
        runEntryOperation("名称を変更しています。") { token ->
            renameEntryOp(entry, listing, name, token)
        }
    }

    fun createFolder(name: String) {
        if (!canCreateFolder() || !name.isSafePathPart()) return
        val listing = state.listing ?: return
        runEntryOperation("フォルダーを作成しています。") { token ->
            createFolderOp(listing, name, token)
        }
    }

    fun deleteEntries(entries: List<FileEntry>) {
        val listing = state.listing ?: return
        // Rejects an empty selection or duplicate IDs, such as one entry picked twice, which gives
        // a set of 1 against a list of 2.
        if (entries.isEmpty() || entries.map { it.fileId }.toSet().size != entries.size ||
            entries.any { !canDelete(it) }
        ) return
        runEntryOperation("${entries.size}件を削除しています。") { token ->
            deleteEntriesOp(entries, listing, token)
        }
    }

    private fun runEntryOperation(
        message: String,
        onSuccess: () -> Unit = {},
        action: (String) -> String
    ) {
        val listing = state.listing ?: return
        // expiresAt is compared in epoch seconds
        val active = session?.takeIf {
            it.expiresAt > System.currentTimeMillis() / 1000
        } ?: return logout()
        stopPrefetch()
        resetRequest()
        // Read after resetRequest, so the submitted work is tied to the generation current at
        // submission.
        val expected = generation
        state = state.copy(
            busy = true,
            fileNotice = FileNotice.progress(message)
        )
        job = worker.submit {
            try {
                // The action gets the ID token and returns the text shown in the success notice.
                val result = action(active.idToken)
                publish(expected) {
                    onSuccess()
                    state = state.copy(busy = false, fileNotice = FileNotice.success(result))
                    // The current folder's cache is dropped and reloaded, in addition to any
                    // target discarded by onSuccess.
                    cache.discard(listing.context, listing.folder.fileId, listing.folder.path)
                    reloadCurrent()
                }
            } catch (error: Exception) {
                publish(expected) {
                    // Exceptions that are not ApiError, and unknown codes, fall back to a notice
                    // asking the user to refresh and check the result.
                    val message = when ((error as? ApiError)?.code) {
                        "destination_exists" -> "同名の項目があります。一覧を更新してください。"
                        "scope_changed", "access_denied" -> "権限が変わりました。再ログインしてください。"
                        "unsupported" -> "この操作はまだサーバーで有効になっていません。"
                        "file_changed" -> "対象が変更されました。一覧を更新してください。"
                        else -> "結果を確定できません。一覧を更新して確認してください。"
                    }
                    state = state.copy(busy = false, fileNotice = FileNotice.error(message))
                }
            }
        }
    }

    fun uploadError(message: String) {
        state = state.copy(fileNotice = FileNotice.error(message))
    }

    fun pasteLocalFiles(): Boolean {
        val roots = try {
            fileClipboard.localFiles()
        } catch (e: Exception) {
            uploadError("クリップボードのファイルを読み取れませんでした。")
            // Returns true because the paste was handled, even though reading failed; false below
            // means no local files were found.
            return true
        }
        if (roots.isEmpty()) return false
        upload(roots)
        return true
    }

    fun dismissFileNotice(id: String) {
        // Only the notice with the matching id is cleared, so dismissing an old notice keeps a
        // newer one.
        if (state.fileNotice?.id == id) state = state.copy(fileNotice = null)
    }

    fun upload(roots: List<Path>, destination: FileEntry? = null) {
        if (!canUpload(destination)) return uploadError("このフォルダーへのアップロードは現在利用できません。")
        val listing = state.listing ?: return
        // With no destination given, the upload goes to the currently listed folder.
        startUploads(null, roots, listing.context, destination ?: listing.folder)
    }

    fun isUploading(): Boolean = activeUpload

    fun canResumeUploads(): Boolean {
        val resume = pendingUpload ?: return false
        // Resuming needs an idle state with no active upload, and a write scope in the pending
        // batch's context.
        return !state.busy && !state.authBusy && !activeUpload &&
            state.scope?.context == resume.context && state.scope?.accessMode == "write" &&
            uploadProgress.any {
                it.status in setOf(UploadStatus.PAUSED, UploadStatus.FAILED, UploadStatus.UNCERTAIN)
            }
    }

    /**
     * Restarts the kept batch with no new roots, reusing the batch's own context and target; it
     * does nothing if resuming is not allowed or no batch is pending.
     */
    fun resumeUploads() {
        if (!canResumeUploads()) return
        val previous = pendingUpload ?: return
        startUploads(previous, emptyList(), previous.context, previous.target)
    }

    private fun startUploads(
        previous: UploadBatch?,
        roots: List<Path>,
        context: AccessContext,
        target: FileEntry
    ) {
        // Expiry is compared in whole seconds: 5999 ms becomes 5, so a session with expiresAt 5
        // already counts as expired and triggers logout.
        val activeSession = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }
            ?: run {
                logout()
                return
            }
        stopPrefetch()
        resetRequest()
        // Read after resetRequest, so the task compares against the generation that belongs to
        // this request.
        val expected = generation
        activeUpload = true
        // A null previous marks a fresh batch: the batch counter advances, and any pending batch
        // and its progress rows are dropped; a resume keeps them.
        if (previous == null) {
            uploadBatch += 1
            pendingUpload = null
            uploadProgress.clear()
        }
        state = state.copy(
            busy = true,
            fileNotice = FileNotice.progress("保存先と転送項目を確認しています。")
        )
        job = worker.submit {
            startUploadsRun(previous, expected, context, activeSession, roots, target)
        }
    }

    private fun saveTargets(targets: List<Pair<FileEntry, Path>>) {
        // Nothing is saved unless every requested file can be saved.
        if (targets.isEmpty() || targets.any { (file, _) -> !canSave(file) }) return
        val listing = state.listing ?: return
        val activeSession = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 } ?: run {
            logout()
            return
        }
        val staging = downloadStagingDirectory() ?: run {
            state = state.copy(fileNotice = FileNotice.error("保存用の一時領域が見つかりません。"))
            return
        }
        // Paths are made absolute and normalized before the duplicate check, so "a/../b.txt" and
        // "b.txt" resolve to the same destination.
        val normalized = targets.map { (file, destination) ->
            file to destination.toAbsolutePath().normalize()
        }
        if (normalized.map { (_, destination) -> destination }.toSet().size != normalized.size) {
            // Two targets resolving to the same path would overwrite each other.
            state = state.copy(
                fileNotice = FileNotice.error("同じ保存名が複数あります。名前を確認してください。")
            )
            return
        }
        stopPrefetch()
        resetRequest()
        val expected = generation
        activeDownload = true
        state = state.copy(
            busy = true,
            message = "ファイルを保存しています。",
            fileNotice = FileNotice.progress("0/${normalized.size}件: 取得と内容確認を進めています。")
        )
        job = worker.submit {
            // A mutable holder, so the count updated inside the loop is still readable in the
            // catch block and is passed to saveTargetsResult.
            val completed = Ref.IntRef()
            try {
                Files.createDirectories(staging)
                checkStagingRoot(staging)
                val context = listing.context
                // The save stops once a newer request, an interrupt or session expiry supersedes it.
                val stillActive: () -> Boolean = {
                    generation == expected &&
                        !Thread.currentThread().isInterrupted &&
                        activeSession.expiresAt > System.currentTimeMillis() / 1000
                }
                // The journal database sits in the staging root, and use closes it even when a
                // save throws.
                TransferJournal(staging.resolve("transfers.sqlite")).use { journal ->
                    normalized.forEach { (file, destination) ->
                        if (!stillActive()) throw TransferError("保存を取り消しました。")
                        saveDownload(
                            journal = journal,
                            context = context,
                            parent = listing.folder,
                            file = file,
                            stagingRoot = staging,
                            destination = destination,
                            content = { offset, length ->
                                readChunk(context, file, activeSession, offset, length)
                            },
                            current = stillActive
                        )
                        completed.element++
                        val done = completed.element
                        publish(expected) {
                            state = state.copy(
                                fileNotice = FileNotice.progress(
                                    "$done/${normalized.size}件を保存しました。"
                                )
                            )
                        }
                    }
                }
                // runCatching keeps a failed reload of pending downloads from replacing the save
                // result; the failure is passed along instead.
                val pendingResult = runCatching { loadPendingDownloads(context) }
                publish(expected) { onSaveDone(normalized, pendingResult, completed) }
            } catch (exception: Exception) {
                // The failure path also reloads pending downloads, so the caller gets the current
                // records after a partial save.
                val pendingResult = runCatching { loadPendingDownloads(listing.context) }
                publish(expected) {
                    saveTargetsResult(exception, normalized, completed.element, pendingResult)
                }
            }
        }
    }

    /**
     * True only for a listed, uncancelled, top-level record staged in the current staging
     * directory with a destination. Its source id, etag, size, path, context and destination
     * folder must also equal the file and the current listing. A changed etag or size on the
     * remote file makes it false.
     */
    private fun matchesPendingDownload(file: FileEntry, record: TransferRecord): Boolean {
        val staging = downloadStagingDirectory() ?: return false
        return canSave(file) &&
            record in state.pendingDownloads &&
            !record.cancelRequested &&
            record.spec.parentOperationId == null &&
            record.spec.stagingRoot == staging.toString() &&
            record.spec.localDestination != null &&
            record.spec.context == state.listing?.context &&
            record.spec.sourceId == file.fileId &&
            record.spec.sourceVersion == file.etag &&
            record.spec.size == file.size &&
            record.spec.path == file.path &&
            record.spec.destinationParentId == state.listing?.folder?.fileId
    }

    fun canReconcile(file: FileEntry, record: TransferRecord): Boolean =
        record.status == TransferStatus.RECONCILING && matchesPendingDownload(file, record)

    fun canResumeDownload(file: FileEntry, record: TransferRecord): Boolean =
        record.status in setOf(
            TransferStatus.QUEUED,
            TransferStatus.PAUSED,
            TransferStatus.AUTH_REQUIRED,
            TransferStatus.FAILED
        ) && matchesPendingDownload(file, record)

    fun resumeDownload(file: FileEntry, record: TransferRecord) {
        if (canResumeDownload(file, record)) {
            // The `!!` holds because matching required a non-null localDestination; the save
            // reuses that original destination.
            save(file, Path.of(record.spec.localDestination!!))
        }
    }

    fun openPendingFolder(record: TransferRecord) {
        val context = state.scope?.context ?: return
        // Ignored while busy, or when the record is no longer pending or belongs to a different
        // context.
        if (
            state.busy ||
            record !in state.pendingDownloads ||
            record.spec.context != context
        ) return
        // Drops the file name and keeps the folder: ["a","b","f.txt"] becomes ["a","b"].
        val path = record.spec.path.dropLast(1)
        runListing(
            parents = knownAncestors(path),
            folderId = record.spec.destinationParentId,
            path = path,
            unavailableMessage = "保存元を開けませんでした。移動や権限の変更がないか職員に確認してください。",
            load = { token -> openPendingFolder(context, record, path, token) }
        )
    }

    fun showSharedLink() {
        // Reopening an open dialog does nothing; otherwise the counter bump voids any browser
        // result still in flight.
        if (state.sharedLinkOpen) return
        publicLinkGeneration += 1
        state = state.copy(
            sharedLinkOpen = true,
            sharedLinkMessage = null
        )
    }

    fun dismissSharedLink() {
        // Only a busy link request resets the request and clears busy, so a busy flag held by a
        // transfer is left alone.
        if (state.sharedLinkBusy) resetRequest()
        publicLinkGeneration += 1
        // cancel(true) interrupts the browser thread if it is still running; the counter bump
        // above already discards its result.
        publicLinkJob?.cancel(true)
        publicLinkJob = null
        state = state.copy(
            sharedLinkOpen = false,
            sharedLinkBusy = false,
            busy = if (state.sharedLinkBusy) false else state.busy,
            sharedLinkMessage = null,
            sharedLinkBrowserBusy = false
        )
    }

    fun openPublicSharedLink(url: String) {
        if (!state.sharedLinkOpen || state.sharedLinkBusy || state.sharedLinkBrowserBusy) return
        // A URL that is rejected here never reaches the worker.
        if (!isXdriveSharedLink(url)) {
            state = state.copy(
                sharedLinkMessage = "Xdriveの共有リンクを、そのまま貼り付けてください。"
            )
            return
        }
        // This local shadows the controller's generation field and holds this request's link
        // counter.
        val generation = ++publicLinkGeneration
        state = state.copy(
            sharedLinkMessage = null,
            sharedLinkBrowserBusy = true
        )
        publicLinkJob = browserWorker.submit {
            val message = try {
                // The browser is launched off the EDT.
                sharedLinkBrowser(URI(url))
                "ブラウザーに切り替えて、共有先をご確認ください。"
            } catch (e: Exception) {
                "ブラウザーを開けませんでした。リンクをコピーして、ブラウザーのアドレス欄へ貼り付けてください。"
            }
            // A result that arrives after dismissal or a newer request is ignored.
            SwingUtilities.invokeLater {
                // A dismiss or a newer request bumps the counter, so an earlier request's message
                // is dropped even if the dialog is open again.
                if (generation == publicLinkGeneration && state.sharedLinkOpen) {
                    state = state.copy(
                        sharedLinkBrowserBusy = false,
                        sharedLinkMessage = message
                    )
                }
            }
        }
    }

    /**
     * Does nothing unless a scope exists, the shared-link dialog is open and no other operation is
     * busy.
     */
    fun openSharedLink(url: String) {
        val context = state.scope?.context ?: return
        if (!state.sharedLinkOpen || state.busy || state.authBusy || state.sharedLinkBrowserBusy) return
        if (!isXdriveSharedLink(url)) {
            state = state.copy(sharedLinkMessage = "Xdriveの共有リンクを、そのまま貼り付けてください。")
            return
        }
        // Expiry is in seconds, so milliseconds are divided by 1000. With expiresAt 1000, a clock
        // of 999500 ms gives 999, which is still valid. A clock of 1000000 ms gives 1000, which is
        // not greater, so the token counts as expired.
        val token = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken
        if (token == null) {
            logout()
            return
        }
        stopPrefetch()
        resetRequest()
        // Read after resetRequest, then passed to publish with every result of this request.
        val expected = generation
        state = state.copy(busy = true, sharedLinkBusy = true, sharedLinkMessage = null)
        job = worker.submit {
            try {
                val folder = api.resolveLink(context, url, token)
                publish(expected) {
                    // Closes the dialog and clears the busy flags before runListing lists the
                    // resolved folder by its fileId.
                    state = state.copy(busy = false, sharedLinkOpen = false, sharedLinkBusy = false)
                    runListing(
                        knownAncestors(folder.path),
                        folder.fileId,
                        folder.path,
                        unavailableMessage = "共有先を開けませんでした。共有した職員に確認してください。",
                    ) { idToken -> listSharedLinkFolder(context, folder, idToken) }
                }
            } catch (error: Exception) {
                publish(expected) {
                    // An auth or scope error ends the session instead of showing an error.
                    if (error is ApiError && error.code in setOf("auth_required", "scope_changed")) {
                        logout()
                        return@publish
                    }
                    state = state.copy(
                        busy = false,
                        sharedLinkBusy = false,
                        sharedLinkMessage = sharedLinkFailure(error),
                    )
                    // Upload-only shares cannot be browsed; hand them to the public link flow.
                    if (error is ApiError && error.code == "share_upload_only") {
                        // The error text is set first. The same URL is then passed to the
                        // public-link flow.
                        openPublicSharedLink(url)
                    }
                }
            }
        }
    }

    /**
     * Checks a saved transfer record against the file again, on the general worker.
     */
    fun reconcile(file: FileEntry, record: TransferRecord) {
        if (!canReconcile(file, record)) return
        val activeSession = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }
        if (activeSession == null) {
            logout()
            return
        }
        stopPrefetch()
        resetRequest()
        val expected = generation
        val context = record.spec.context
        // The check stays valid only while no newer request started and the session has not expired.
        val current = {
            generation == expected && !Thread.currentThread().isInterrupted &&
                activeSession.expiresAt > System.currentTimeMillis() / 1000
        }
        // Cleared on both the success path and the failure path, so it never stays set after a
        // published result.
        activeDownload = true
        state = state.copy(busy = true, message = "前回の保存を確認しています。", pendingMessage = null)
        job = worker.submit {
            try {
                // The current lambda is passed in so the API call can check that the request is
                // still the newest and the session has not expired.
                reconcileDownload(record, expected, context, file, current, activeSession)
                publish(expected) {
                    activeDownload = false
                    state = state.copy(busy = false, message = "")
                }
            } catch (error: Exception) {
                // Failure ends like success: busy and message are cleared, and pendingMessage
                // stays null.
                publish(expected) {
                    activeDownload = false
                    state = state.copy(busy = false, message = "")
                }
            }
        }
    }

    private fun loadPendingDownloads(context: AccessContext): List<TransferRecord> {
        // Returns an empty list when there is no staging directory or no journal file.
        val staging = downloadStagingDirectory() ?: return emptyList()
        val journal = staging.resolve("transfers.sqlite")
        if (!Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        // The staging root is checked before the journal is opened.
        checkStagingRoot(staging)
        // With NOFOLLOW_LINKS, a journal that is a symbolic link is not a regular file, so it
        // raises TransferError.
        if (!Files.isRegularFile(journal, LinkOption.NOFOLLOW_LINKS)) {
            throw TransferError("保存履歴を確認してください。")
        }
        // use closes the journal even if pendingDownloads throws.
        return TransferJournal(journal).use { it.pendingDownloads(context) }
    }

    fun openFavorite(favorite: FavoriteFolder) {
        val scope = state.scope ?: return
        // Only a favorite that is still in the loaded list can be opened.
        if (state.authBusy || favorite !in state.favorites) return
        runListing(
            knownAncestors(favorite.path),
            favorite.folderId,
            favorite.path,
            unavailableMessage = "お気に入りの場所を開けません。移動・削除・権限変更を確認し、必要なら登録を解除してください。",
        ) { token -> listFavoriteFolder(scope, favorite, token) }
    }

    fun openRecent(folder: FavoriteFolder) {
        val scope = state.scope ?: return
        // The folder must still be in recentFolders. Otherwise the call is ignored.
        if (state.authBusy || folder !in state.recentFolders) return
        val parents = knownAncestors(folder.path)
        runListing(
            parents,
            folder.folderId,
            folder.path,
            unavailableMessage = "最近開いた場所を開けません。移動・削除・権限変更を確認してください。",
        ) { token -> listRecentFolder(scope, folder, token) }
    }

    fun reloadFavorites() {
        val scope = state.scope ?: return
        val token = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken
        if (token == null) {
            logout()
            return
        }
        // Replaces any favorites request in flight. Its late reply then fails the generation
        // check.
        resetFavoriteRequest()
        val current = favoriteGeneration
        val context = scope.context
        state = state.copy(favoritesBusy = true, favoritesMessage = "お気に入りを確認中です。")
        favoriteJob = favoriteWorker.submit {
            try {
                val result = api.favorites(context, token)
                publishFavorite(current, context) {
                    state = state.copy(
                        favorites = result.items,
                        favoritesLoaded = true,
                        favoritesBusy = false,
                        favoritesMessage = if (result.items.isEmpty()) "登録したフォルダーはありません。" else "",
                    )
                    // Prefetch is queued again after the favorites list is replaced.
                    queuePrefetch()
                }
            } catch (error: Exception) {
                favoriteFailed(current, context, error)
            }
        }
    }

    fun toggleCurrentFavorite() {
        val folder = state.listing?.folder ?: return
        // An empty path is never made a favorite, and nothing changes while busy.
        if (folder.path.isEmpty() || state.busy) return
        val favorite = FavoriteFolder(folder.fileId, folder.path)
        // saved is true when no favorite has this folder's id. It is false when one does, so a
        // second click removes it.
        setFavorite(favorite, state.favorites.none { it.folderId == favorite.folderId })
    }

    /**
     * Only a listable folder from the live listing qualifies, never a cached one, and only once
     * favorites have loaded and nothing is busy.
     */
    fun canFavorite(folder: FileEntry): Boolean =
        folder.isFolder && folder.canList &&
            folder in (state.listing?.entries ?: emptyList()) &&
            !state.busy && !state.cached && !state.authBusy && !state.favoritesBusy && state.favoritesLoaded

    fun toggleFavorite(folder: FileEntry) {
        if (!canFavorite(folder)) return
        val favorite = FavoriteFolder(folder.fileId, folder.path)
        setFavorite(favorite, state.favorites.none { it.folderId == folder.fileId })
    }

    fun removeFavorite(favorite: FavoriteFolder) {
        if (favorite in state.favorites) {
            setFavorite(favorite, false)
        }
    }

    private fun setFavorite(favorite: FavoriteFolder, saved: Boolean) {
        val scope = state.scope ?: return
        // Requires a loaded list and no favorites request in flight.
        if (state.favoritesBusy || !state.favoritesLoaded) return
        val token = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken
        if (token == null) {
            logout()
            return
        }
        resetFavoriteRequest()
        val current = favoriteGeneration
        val context = scope.context
        state = state.copy(favoritesBusy = true, favoritesMessage = "お気に入りを更新しています。")
        favoriteJob = favoriteWorker.submit {
            try {
                val result = api.setFavorite(context, favorite, saved, token)
                // The returned list must reflect the requested change.
                if (result.items.any { it.folderId == favorite.folderId } != saved) throw ContractError()
                publishFavorite(current, context) {
                    state = state.copy(
                        favorites = result.items,
                        favoritesLoaded = true,
                        favoritesBusy = false,
                        favoritesMessage = if (result.items.isEmpty()) "登録したフォルダーはありません。" else "",
                    )
                    queuePrefetch()
                }
            } catch (error: Exception) {
                favoriteFailed(current, context, error)
            }
        }
    }

    /**
     * Does nothing unless a favorites request is running.
     */
    fun cancelFavorites() {
        if (!state.favoritesBusy) return
        // The running request is not waited for. Its reply is dropped because the generation moved
        // on.
        resetFavoriteRequest()
        state = state.copy(
            favoritesBusy = false,
            favoritesMessage = "お気に入りの通信を取り消しました。",
        )
    }

    private fun favoriteFailed(expected: Long, context: AccessContext, error: Exception) {
        publishFavorite(expected, context) {
            // access_denied logs out here as well, unlike in openSharedLink.
            if (error is ApiError && error.code in setOf("auth_required", "access_denied", "scope_changed")) {
                logout()
                return@publishFavorite
            }
            state = state.copy(
                favoritesBusy = false,
                favoritesMessage = if (error is ApiError && error.code == "favorites_full") {
                    "お気に入りは50件までです。"
                } else {
                    "お気に入りを更新できませんでした。再試行してください。"
                },
            )
        }
    }

    // Applies the result on the UI thread only if no newer favorites request started and the scope is unchanged.
    private fun publishFavorite(expected: Long, context: AccessContext, block: () -> Unit) {
        // The check runs on the UI thread when the block executes, not when it is queued, so a
        // request started in between still wins.
        SwingUtilities.invokeLater {
            // A reply fetched for one scope is dropped if the user has switched to another scope.
            if (favoriteGeneration == expected && state.scope?.context == context) {
                block()
            }
        }
    }

    /**
     * preserve keeps an existing listing on screen during a reload. When it is given, the cache
     * and any prefetch are skipped, and a repeat request for a busy target is allowed. load
     * receives the ID token and runs on the worker.
     */
    private fun runListing(
        parents: List<FileEntry>,
        folderId: String?,
        path: List<String>,
        preserve: Listing? = null,
        unavailableMessage: String? = null,
        load: (String) -> Listing,
    ) {
        val scope = state.scope ?: return
        if (state.authBusy) return
        val target = ListingTarget(scope.context, folderId, path)
        // A second request for the folder already loading is ignored unless it is a preserved
        // reload.
        if (state.busy && activeTarget == target && preserve == null) return
        // Only a session whose ID token has not expired may start a listing.
        val token = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken
        // A missing or expired session ends in logout instead of a failed request.
        if (token == null) {
            logout()
            return
        }
        // A cached entry is shown immediately, and its copy() keeps the shown object separate from
        // the cached one.
        val cached = if (preserve == null) cache.get(scope.context, folderId, path) else null
        // Snapshot restored on failure, so the previous folder, breadcrumb and listing stay
        // visible.
        val beforeNavigation = state
        // A prefetch for this same target is adopted. Passing it to stopPrefetch keeps it running
        // and leaves it in prefetchAttempted.
        val adopted = if (preserve == null) prefetch?.takeIf { it.target == target }?.task else null
        stopPrefetch(adopt = adopted)
        resetRequest()
        this.adoptedPrefetch = adopted
        // Captured after resetRequest, so this job is tied to the request being started here.
        val current = generation
        activeTarget = target
        state =
            state.copy(
                busy = true,
                cached = cached != null,
                message = if (cached == null) "読み込み中です。" else "前回の表示です。最新の内容を確認しています。",
                listing = preserve ?: cached?.copy(),
                parents = parents,
                fileNotice = state.fileNotice?.takeIf { it.kind != FileNoticeKind.PROGRESS },
            )
        runListing(scope, token, load, current, adopted, preserve, unavailableMessage, beforeNavigation)
    }

    /**
     * While an auth refresh is running, cancel discards everything and asks for a new login.
     */
    fun cancel() {
        if (refreshing) {
            reset()
            state =
                ScreenState(
                    message = "認証の更新を取り消しました。もう一度ログインしてください。",
                )
            return
        }
        // Read before resetRequest so the notice below still reflects what was running.
        val wasDownload = activeDownload
        val wasUpload = activeUpload
        stopPrefetch()
        prefetchBlocked = true
        resetRequest()
        if (wasUpload) {
            // Only the first upload still sending or verifying becomes UNCERTAIN, because its
            // server outcome is unknown. Every waiting upload becomes PAUSED so it can be resumed.
            uploadProgress.indexOfFirst {
                it.status == UploadStatus.SENDING || it.status == UploadStatus.VERIFYING
            }.takeIf { it >= 0 }?.let { updateUploadProgress(it, UploadStatus.UNCERTAIN) }
            repeat(uploadProgress.size) { index ->
                if (uploadProgress[index].status == UploadStatus.WAITING) {
                    updateUploadProgress(index, UploadStatus.PAUSED)
                }
            }
        }
        state =
            state.copy(
                busy = false,
                authBusy = false,
                message =
                    when {
                        // Checked in order: with no profile the login itself was cancelled;
                        // otherwise the message depends on whether a cached view was on screen.
                        state.profile == null -> "ログインを取り消しました。"
                        state.cached -> "前回の表示です。最新の確認を取り消しました。"
                        else -> "読み込みを取り消しました。"
                    },
                fileNotice =
                    when {
                        wasDownload ->
                            FileNotice.error(
                                "保存を取り消しました。未確定の一時データは復旧確認のため保持します。",
                            )
                        wasUpload ->
                            FileNotice.error("送信を中断しました。転送状況から残りを再開できます。")
                        else -> state.fileNotice?.takeIf { it.kind != FileNoticeKind.PROGRESS }
                    },
            )
    }

    fun logout() {
        finishLogout(true)
    }

    /**
     * With notify, a logout POST is queued on the worker using the token read now; runCatching
     * swallows any failure. Local teardown happens regardless of that call.
     */
    private fun finishLogout(notify: Boolean) {
        if (notify) {
            session?.idToken?.let { worker.execute { runCatching { api.post("/v1/auth/logout", "{}", it) } } }
        }
        feedback.reset()
        audit.reset()
        ai.reset()
        resources.clear()
        forgetLogin()
        reset()
        state = ScreenState()
    }

    /**
     * Throws IllegalStateException when there is no vault, and ApiError auth_required when nobody
     * is logged in.
     */
    fun rememberLogin() {
        (loginVault ?: throw IllegalStateException())
            .save(session ?: throw ApiError("auth_required"))
    }

    fun forgetLogin() {
        loginVault?.clear()
    }

    /**
     * A vault failure only surfaces as a file notice; the login itself continues.
     */
    private fun persistLogin(current: LoginSession) {
        try {
            loginVault?.save(current)
        } catch (_: Exception) {
            state =
                state.copy(
                    fileNotice = FileNotice.error("次回起動用のログイン情報を保存できませんでした。"),
                )
        }
    }

    fun restoreLogin() {
        // Runs only with a vault, no session and nothing busy, so overlapping calls do nothing.
        if (loginVault == null || session != null || state.busy) return
        val current = generation
        state =
            state.copy(
                busy = true,
                message = "前回のログインを確認しています。",
            )
        job =
            worker.submit {
                try {
                    val saved = loginVault.load()
                    val restored =
                        saved?.let { oauth.restore(it.accountId, it.refreshToken) }
                    publish(current) {
                        if (restored == null) {
                            state = ScreenState()
                            return@publish
                        }
                        session = restored
                        // A scope is chosen automatically only when the profile has exactly one;
                        // with zero or several, the user must pick.
                        val scope =
                            restored.profile.scopes.singleOrNull()
                        state =
                            ScreenState(
                                profile = restored.profile,
                                scope = scope,
                                message =
                                    if (scope == null) {
                                        "利用するドライブを選んでください。"
                                    } else {
                                        "ドライブを開いています。"
                                    },
                            )
                        // Runs after session and state are set. Root and favorites load only when
                        // a scope was chosen above.
                        persistLogin(restored)
                        scheduleRefresh(restored)
                        notifications.poll()
                        if (scope != null) {
                            root()
                            reloadFavorites()
                        }
                    }
                } catch (error: Exception) {
                    publish(current) {
                        // An auth_required or access_denied ApiError, or an
                        // IllegalArgumentException, counts as expired: the saved login is
                        // forgotten and a new login is requested.
                        val expired =
                            (error as? ApiError)?.code in setOf("auth_required", "access_denied") ||
                                error is IllegalArgumentException
                        if (expired) {
                            forgetLogin()
                            notifications.deliver("Caramel", "ドライブの変更通知を再開するには、Googleでログインしてください。")
                        }
                        state =
                            ScreenState(
                                message =
                                    if (expired) {
                                        "もう一度Googleでログインしてください。"
                                    } else {
                                        "接続を待っています。ログインを再確認します。"
                                    },
                            )
                        // Other errors retry after 30 seconds on the Swing thread, but only if
                        // generation has not moved since this attempt began.
                        if (!expired) {
                            refreshJob =
                                timer.schedule({
                                    SwingUtilities.invokeLater {
                                        if (generation == current) restoreLogin()
                                    }
                                }, 30, TimeUnit.SECONDS)
                        }
                    }
                }
            }
    }

    /**
     * Repeated calls with the same value do nothing. Activation queues prefetch and deactivation
     * stops it.
     */
    fun setWindowActive(active: Boolean) {
        if (windowActive == active) return
        windowActive = active
        if (active) queuePrefetch() else stopPrefetch()
    }

    /**
     * Promotes one folder from the visible listing to the front of prefetching. All conditions
     * must hold: a listable folder, an active window, nothing busy or cached on screen, the same
     * scope context, a live session, fewer than three attempts, and no cache entry.
     */
    fun prioritize(folder: FileEntry) {
        val listing = state.listing ?: return
        val target = ListingTarget(listing.context, folder.fileId, folder.path)
        if (
            folder.isFolder &&
            folder.canList &&
            folder in listing.entries &&
            windowActive &&
            !prefetchBlocked &&
            !state.busy &&
            !state.authBusy &&
            !state.cached &&
            state.scope?.context == listing.context &&
            session != null &&
            prefetchAttempted.size < prefetchAttemptLimit &&
            target != prefetch?.target &&
            target !in prefetchAttempted &&
            cache.get(target.context, target.folderId, target.path) == null
        ) {
            // A pending delayed start is cancelled without interruption so queuePrefetch can start
            // the priority target instead.
            prefetchDelay?.cancel(false)
            prefetchDelay = null
            priorityTarget = target
            queuePrefetch()
        }
    }

    /**
     * Clears the queue, the priority target and any pending delayed start.
     */
    private fun stopPrefetch(adopt: FutureTask<Listing>? = null) {
        prefetchDelay?.cancel(false)
        prefetchDelay = null
        priorityTarget = null
        prefetchQueue.clear()
        val active = prefetch
        prefetch = null
        // Identity comparison: an adopted task keeps running for runListing. Any other task is
        // interrupted and dropped from prefetchAttempted so it may be tried again.
        if (active != null && active.task !== adopt) {
            active.task.cancel(true)
            prefetchAttempted.remove(active.target)
        }
    }

    /**
     * Rebuilds the whole queue from four sources: the priority target, the first two favorites,
     * the queue as it stands, and the listable folders of the current listing. It then lets
     * schedulePrefetch decide whether to start. Nothing happens while there is no listing or while
     * the shown listing belongs to a different drive than the selected scope.
     */
    private fun queuePrefetch() {
        val listing = state.listing ?: return
        if (
            !windowActive ||
            prefetchBlocked ||
            state.busy ||
            state.authBusy ||
            state.cached ||
            state.scope?.context != listing.context ||
            session == null
        ) {
            return
        }
        val context = listing.context
        val candidates = prefetchCandidates(
            priorityTarget,
            state.favorites.take(2).map { favorite -> ListingTarget(context, favorite.folderId, favorite.path) },
            prefetchQueue.toList(),
            listing.entries
                .filter { it.isFolder && it.canList }
                .map { entry -> ListingTarget(context, entry.fileId, entry.path) },
        ) {
            // 試行済みの対象と読み込み済みの一覧は候補から外す
            it !in prefetchAttempted && cache.get(context, it.folderId, it.path) == null
        }
        prefetchQueue.clear()
        prefetchQueue.addAll(candidates)
        schedulePrefetch()
    }

    /** 優先対象がなければ短い待ち時間を置いてから、先読みを 1 件ずつ始める。 */
    private fun schedulePrefetch() {
        // The prefetch and prefetchDelay checks stop a second run from being scheduled while one
        // is waiting or in flight. A priority target starts at once; any other target waits 750
        // ms.
        if (
            !windowActive ||
            prefetchBlocked ||
            state.busy ||
            state.authBusy ||
            state.cached ||
            prefetch != null ||
            prefetchDelay != null ||
            prefetchQueue.isEmpty() ||
            prefetchAttempted.size >= prefetchAttemptLimit
        ) {
            return
        }
        prefetchDelay = timer.schedule({
            SwingUtilities.invokeLater {
                // The delay field is cleared before startPrefetch, so the chain can schedule the
                // next prefetch later.
                prefetchDelay = null
                startPrefetch()
            }
        }, if (priorityTarget != null) 0L else prefetchDelayMillis, TimeUnit.MILLISECONDS)
    }

    /** キューの先頭の対象を、表示中のスコープに属し未取得の場合だけバックグラウンドで読み込む。 */
    private fun startPrefetch() {
        if (
            !windowActive ||
            prefetchBlocked ||
            state.busy ||
            state.authBusy ||
            state.cached ||
            prefetch != null ||
            prefetchAttempted.size >= prefetchAttemptLimit
        ) {
            return
        }
        // expiresAt is in seconds. Example: expiresAt 1000 with the clock at 1,000,500 ms gives
        // 1000 > 1000, which is false, so the session is treated as expired and logged out.
        val token = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken
        if (token == null) { logout(); return }
        val target = prefetchQueue.removeFirstOrNull() ?: return
        if (target == priorityTarget) priorityTarget = null
        // A target from another drive, or one cached since it was queued, is not fetched.
        // queuePrefetch rebuilds the queue without it and schedules the next target.
        if (state.scope?.context != target.context || cache.get(target.context, target.folderId, target.path) != null) {
            queuePrefetch()
            return
        }
        // The target is marked as attempted before the request runs, so a failed request also
        // counts toward the limit.
        prefetchAttempted += target
        // A target without a folderId throws ContractError inside the task. task.get then reports
        // it as an ExecutionException cause, which clears the whole cache.
        val task = object : FutureTask<Listing>({ api.prefetch(target.context, target.folderId ?: throw ContractError(), target.path, token) }) {
            // done runs on the prefetch thread once the task finishes or is cancelled, so the
            // result is handled on the event thread.
            override fun done() { SwingUtilities.invokeLater { finishPrefetch(this) } }
        }
        prefetch = Prefetch(target, task)
        prefetchWorker.execute(task)
    }

    private fun finishPrefetch(task: FutureTask<Listing>) {
        // Any task that is no longer the current prefetch is ignored, so a late completion cannot
        // overwrite newer state.
        val current = prefetch?.takeIf { it.task === task } ?: return
        prefetch = null
        try {
            val listing = task.get()
            // The result is cached only if the same drive is still shown, the window is active and
            // the screen is not busy. Otherwise it is dropped, and the target still counts as
            // attempted.
            if (state.scope?.context == current.target.context && windowActive && !state.busy) {
                cache.put(listing)
                queuePrefetch()
            }
        } catch (error: Exception) {
            val cause = if (error is ExecutionException) error.cause ?: error else error
            // Authentication and scope errors end the session instead of only blocking prefetch.
            if ((cause as? ApiError)?.code in setOf("auth_required", "access_denied", "scope_changed")) { logout(); return }
            cache.discard(current.target.context, current.target.folderId, current.target.path)
            // 不正応答は古い先読みを信用せず、一覧キャッシュ全体を破棄する
            if (cause is ContractError || (cause as? ApiError)?.code == "invalid_response") cache.clear()
            prefetchBlocked = true
            prefetchQueue.clear()
        }
    }


    /**
     * Incrementing generation makes publish drop results from every request started before this
     * call. The download and upload flags and the active target are cleared, and the running jobs
     * are cancelled with interruption.
     */
    private fun resetRequest() {
        sharing.dismiss()
        driveSettings.dismiss()
        if (resources.state.opened) {
            resources.hide()
        }
        clearVersions()
        generation++
        activeDownload = false
        if (activeUpload) {
            // 中断したアップロードは進行中の段階に応じて失敗・未確定・一時停止にする
            for (index in 0 until uploadProgress.size) {
                val row = uploadProgress[index]
                val status = when (row.status) {
                    UploadStatus.CHECKING, UploadStatus.SENDING -> UploadStatus.FAILED
                    UploadStatus.VERIFYING -> UploadStatus.UNCERTAIN
                    UploadStatus.WAITING -> UploadStatus.PAUSED
                    else -> row.status
                }
                uploadProgress[index] = row.copy(status = status)
            }
        }
        activeUpload = false
        job?.cancel(true)
        job = null
        browserJob?.cancel(true)
        browserJob = null
        adoptedPrefetch?.cancel(true)
        adoptedPrefetch = null
        activeTarget = null
    }

    private fun resetFavoriteRequest() {
        favoriteGeneration++
        favoriteJob?.cancel(true)
        favoriteJob = null
    }

    /**
     * Full teardown used at logout and close. It cancels AI, preview, prefetch, request, favorite
     * and admin work, and drops the session, the cache, the clipboard and upload state.
     * aiEntryEpoch is set to -1.
     */
    private fun reset() {
        ai.cancel()
        aiEntries.clear()
        aiEntryEpoch = -1
        notifications.reset()
        cancelPreview()
        stopPrefetch()
        prefetchAttempted.clear()
        prefetchBlocked = false
        resetRequest()
        resetFavoriteRequest()
        adminGeneration++
        adminJob?.cancel(true)
        adminJob = null
        // The refresh timer is cancelled without interruption.
        refreshJob?.cancel(false)
        refreshJob = null
        refreshing = false
        session = null
        rootFolder = null
        entryClipboard = null
        cache.clear()
        uploadProgress.clear()
        pendingUpload = null
    }

    /**
     * Example: a token that expires 3600 s from now gives remaining = 3570, so the refresh fires
     * after 3,570,000 ms. A token within 30 s of expiry, or already expired, gives remaining ≤ 0,
     * which is raised to 1000 ms.
     */
    private fun scheduleRefresh(current: LoginSession) {
        refreshJob?.cancel(false)
        // 有効期限の少し前に更新し、待ち時間は最低 1 秒にする
        val remaining = current.expiresAt - System.currentTimeMillis() / 1_000 - refreshSkewSeconds
        refreshJob = timer.schedule({
            // The identity check makes a timer left over from a replaced session do nothing.
            SwingUtilities.invokeLater { if (session === current) refresh() }
        }, (remaining * 1_000).coerceAtLeast(1_000), TimeUnit.MILLISECONDS)
    }

    /**
     * Clears the listing, favorites, cache and query, and sets busy and authBusy, which also stops
     * every prefetch guard. The generation is captured after resetRequest has incremented it, so
     * only this refresh's outcome is published.
     */
    private fun refresh() {
        val previous = session ?: return
        adminGeneration++
        adminJob?.cancel(true)
        adminJob = null
        stopPrefetch()
        resetRequest()
        resetFavoriteRequest()
        cache.clear()
        refreshing = true
        val current = generation
        val preferred = state.scope?.context
        state = state.copy(
            listing = null,
            busy = true,
            message = "Google認証を更新しています。",
            favorites = emptyList(),
            cached = false,
            favoritesBusy = false,
            authBusy = true,
        )
        job = worker.submit {
            try {
                val result = oauth.refresh(previous)
                publish(current) {
                    session = result
                    refreshing = false
                    // 更新前に開いていたドライブを優先し、なければ唯一のドライブを選ぶ
                    val scope = result.profile.scopes.firstOrNull { it.context == preferred }
                        ?: result.profile.scopes.singleOrNull()
                    // The state is replaced rather than copied, so all earlier screen fields go
                    // back to their defaults.
                    state = ScreenState(
                        profile = result.profile,
                        scope = scope,
                        message = when {
                            result.profile.scopes.isEmpty() -> "利用するドライブがまだ割り当てられていません。"
                            scope == null -> "利用するドライブを選んでください。"
                            else -> "ドライブを開いています。"
                        },
                    )
                    scheduleRefresh(result)
                    persistLogin(result)
                    // The audit owner carries the token, so the new session asks for access again.
                    audit.synchronize()
                    if (scope != null) {
                        root()
                        reloadFavorites()
                    }
                }
            } catch (error: Exception) {
                // Any failure resets the session. Only auth_required and access_denied also forget
                // the saved login.
                publish(current) {
                    reset()
                    if ((error as? ApiError)?.code in setOf("auth_required", "access_denied")) forgetLogin()
                    state = ScreenState(message = "認証の有効期限が切れました。もう一度ログインしてください。")
                    // 認証が拒否された場合以外は保存済みのログインから復元を試みる
                    if ((error as? ApiError)?.code !in setOf("auth_required", "access_denied")) restoreLogin()
                }
            }
        }
    }

    /**
     * The default expected value is read when publish is called, which still drops the block if a
     * reset runs before the event thread executes it. Callers that pass an earlier value also drop
     * it for resets since that value was captured.
     */
    private fun publish(expected: Long = generation, block: () -> Unit) =
        SwingUtilities.invokeLater { if (generation == expected) block() }

    private fun publishAdmin(expected: Long, block: () -> Unit) =
        SwingUtilities.invokeLater { if (adminGeneration == expected) block() }

    /**
     * Child controllers and pending jobs are cancelled before reset. The executors are shut down
     * last with shutdownNow, which interrupts any task still running.
     */
    override fun close() {
        feedback.close()
        audit.close()
        imageReceiver.close()
        ai.close()
        publicLinkGeneration++
        publicLinkJob?.cancel(true)
        reset()
        sharing.close()
        driveSettings.close()
        resources.close()
        notifications.close()
        worker.shutdownNow()
        browserWorker.shutdownNow()
        favoriteWorker.shutdownNow()
        previewWorker.shutdownNow()
        versionWorker.shutdownNow()
        adminWorker.shutdownNow()
        prefetchWorker.shutdownNow()
        timer.shutdownNow()
    }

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
        aiState = it
    }

    /**
     * Checks run in order: cancellation, snapshot match, listed entry, scope, bearer, then the
     * file rule. The file must not be a folder, must be between 0 and 200 MiB (209,715,200 bytes),
     * and must have a download capability that is both permitted and supported. The returned
     * reader captures scope, file and bearer now, and calls check before and after each content
     * fetch.
     */
    private fun aiFileSource(start: AiSnapshot, id: String, check: () -> Unit): AiFileSource {
        check(); check(aiSnapshot() == start); val file = aiEntry(id)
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
        val active = session ?: error("auth_required"); val profile = wireJson.decodeFromJsonElement(Profile.serializer(), result.getValue("profile")); check(profile.accountId == start.account); session = LoginSession(active.idToken, active.refreshToken, active.expiresAt, profile); adminGeneration++; adminJob?.cancel(true); state = state.copy(profile = profile, adminUser = null, adminDirectory = null, adminBusy = false) } }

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
        auditState = it
    }

    /**
     * Throws before any request when no session exists.
     */
    private fun postFeedback(payload: JsonObject): JsonObject = Json.parseToJsonElement(api.post("/v1/feedback", payload.toString(), session?.idToken ?: error("auth_required"))).jsonObject

    private fun getFeedback(id: String?): JsonObject = Json.parseToJsonElement(api.get("/v1/feedback/$id", session?.idToken ?: error("auth_required"))).jsonObject

    private fun runFeedbackOnEdt(action: () -> Unit) {
        SwingUtilities.invokeLater { action() }
    }

    private fun applyFeedbackState(it: FeedbackState) {
        feedbackState = it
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
        publish(current) { state = state.copy(message = step.message, loginUri = uri) };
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

    private fun pasteEntriesOp(target: FileEntry, listing: Listing, clipboard: EntryClipboard, token: String): String {
            // 貼り付け先が表示中のフォルダーなら、その一覧の名前を使用済みとして扱う。
            val occupied = if (target == listing.folder) listing.entries.map(FileEntry::name).toMutableSet() else mutableSetOf()
            clipboard.entries.forEach { entry ->
                if (clipboard.cut && entry.parentId == target.fileId) return@forEach
                val name = if (clipboard.cut || entry.parentId != target.fileId) entry.name else {
                    var copyNo = 1
                    var candidate: String
                    do {
                        // A dot at index 0 is not treated as an extension, so ".env" becomes ".env
                        // (コピー)", while "a.txt" becomes "a (コピー).txt", then "a (コピー2).txt".
                        val dot = entry.name.lastIndexOf('.').takeIf { it > 0 } ?: entry.name.length
                        // 同一フォルダ貼り付けでも成功ルートを維持し、衝突しない既定のコピー名だけを選ぶ。
                        candidate = entry.name.substring(0, dot) + " (コピー" + (if (copyNo == 1) "" else copyNo) + ")" + entry.name.substring(dot)
                        copyNo++
                    } while (candidate in occupied && copyNo <= 100)
                    // The name search gives up once copy numbers 1 to 100 are all in use.
                    if (candidate in occupied) error("コピー名を決められません。")
                    candidate
                }
                if (name in occupied) throw ApiError("destination_exists")
                api.transfer(listing.context, entry, target, name, if (clipboard.cut) "move" else "copy", token)
                // The name is recorded after each transfer, so two entries with the same name in
                // one paste collide, and the second raises destination_exists.
                occupied += name
            }
            return "${clipboard.entries.size}件の操作を確認しました。"
    }

    private fun renameEntryOp(entry: FileEntry, listing: Listing, name: String, token: String): String {
            api.transfer(listing.context, entry, listing.folder, name, "rename", token)
            return "名称を変更しました。"
    }

    private fun createFolderOp(listing: Listing, name: String, token: String): String {
            api.createFolder(listing.context, listing.folder, name, token)
            return "フォルダーを作成しました。"
    }

    private fun deleteEntriesOp(entries: List<FileEntry>, listing: Listing, token: String): String {
            entries.forEach { api.deleteEntry(listing.context, it, token) }
            return "${entries.size}件を削除しました。"
    }

    private fun onUploadRows(expected: Long, rows: List<UploadProgress>) {
            publish(expected) {
                uploadProgress.clear()
                uploadProgress.addAll(rows)
                val complete = rows.count { it.status == UploadStatus.COMPLETE }
                // 進捗一覧を差し替え、完了件数を通知に出す。
                state = state.copy(fileNotice = FileNotice.progress(
                    "$complete/${rows.size}件の保存を確認しました。"
                ))
            }
    }

    private fun startUploadsRun(previous: UploadBatch?, expected: Long, context: AccessContext, activeSession: LoginSession, roots: List<Path>, target: FileEntry) {
        try {
            // 再開時は前回の計画をそのまま使う。
            val plan = previous ?: run {
                val items = planLocalUpload(roots)
                // The depth is checked against the combined path, so a target 60 levels deep
                // accepts at most 4 levels below it; 60 + 5 = 65 is rejected before anything is
                // sent.
                if (items.any { target.path.size + it.relativePath.size > 64 }) {
                    throw UploadIntakeError("この保存先ではフォルダー階層が深すぎます。")
                }
                // フォルダーを含む場合は、保存先で create_folder が使えることを確かめる。
                if (items.any(LocalUploadItem::directory) && target.capabilities.none {
                        it.operation == "create_folder" && it.permitted && it.supported
                    }) throw UploadIntakeError("フォルダーの作成は現在利用できません。")
                UploadBatch(context, target, items)
            }
            // The plan is stored before it runs, so a failed run can still be resumed from it.
            publish(expected) { pendingUpload = plan }
            plan.run(ApiUploadRemote(api, context, activeSession.idToken), {
                    // The run stops if the generation has moved on, the thread was interrupted, or
                    // the session has expired; expiresAt is compared in seconds.
                    if (!(generation == expected && !Thread.currentThread().isInterrupted &&
                        activeSession.expiresAt > System.currentTimeMillis() / 1000)) {
                        throw UploadIntakeError("送信を中断しました。残りを再開できます。")
                    }
                }) { rows -> onUploadRows(expected, rows) }
            publish(expected) {
                activeUpload = false
                // A conflict means a same-named file with different content. Any conflict turns
                // the notice into an error and is reported to the AI with success set to false.
                val conflict = uploadProgress.count { it.status == UploadStatus.CONFLICT }
                val complete = uploadProgress.count { it.status == UploadStatus.COMPLETE }
                state = state.copy(fileNotice = if (conflict == 0)
                    FileNotice.success("$complete 件のアップロードを確認しました。") else
                    FileNotice.error("$complete 件完了・$conflict 件が同名の別内容です。転送状況を確認してください。"))
                cache.discard(context, target.fileId, target.path)
                ai.completeUi(
                    "ui_upload_files",
                    buildJsonObject {
                        put("completed", complete)
                        put("conflicts", conflict)
                        put("total", uploadProgress.size)
                        put("folder_id", target.fileId)
                    },
                    conflict == 0,
                )
                // The current listing may not be the upload target, so it is discarded separately
                // before the reload.
                state.listing?.let { cache.discard(it.context, it.folder.fileId, it.folder.path) }
                reloadCurrent()
            }
        } catch (cause: Exception) {
            publish(expected) {
                activeUpload = false
                val complete = uploadProgress.count { it.status == UploadStatus.COMPLETE }
                // Conflicts and unsent rows are both counted as remaining here.
                val remaining = uploadProgress.count { it.status != UploadStatus.COMPLETE }
                ai.completeUi(
                    "ui_upload_files",
                    buildJsonObject {
                        put("completed", complete)
                        put("remaining", remaining)
                        put("reason", uploadFailureReason(cause))
                    },
                    false,
                )
                state = state.copy(busy = false, fileNotice = FileNotice.error(
                    "$complete 件完了・$remaining 件が未完了。${uploadFailureReason(cause)} 転送状況から残りを再開できます。"
                ))
            }
        }
    }


    private fun readChunk(
        context: AccessContext,
        file: FileEntry,
        activeSession: LoginSession,
        offset: Long,
        length: Int,
    ): ByteArray = api.content(context, file, offset, length, activeSession.idToken)

    private fun onSaveDone(
        normalized: List<Pair<FileEntry, Path>>,
        pending: Result<List<TransferRecord>>,
        completed: Ref.IntRef,
    ) {
        // The AI call always reports success, even when loading the save history failed.
        activeDownload = false
        ai.completeUi(
            "ui_save_file",
            buildJsonObject {
                put("completed", completed.element)
                put("total", normalized.size)
            },
            true,
        )
        // 保存履歴の取得に失敗しても、保存結果の通知は表示する。
        state = state.copy(
            busy = false,
            fileNotice = FileNotice.success(
                if (normalized.size == 1) {
                    "保存しました: ${normalized.single().second.fileName}"
                } else {
                    "${normalized.size}件を保存しました。"
                },
            ),
            pendingDownloads = pending.getOrDefault(emptyList()),
            pendingMessage = "保存履歴を確認できませんでした。".takeIf { pending.isFailure },
        )
        // Prefetching is queued only after the state has been updated with the new pending list.
        queuePrefetch()
    }

    // Reports a save batch that stopped on an error before every target was confirmed.
    private fun saveTargetsResult(
        error: Exception,
        targets: List<Pair<FileEntry, Path>>,
        completed: Int,
        pending: Result<List<TransferRecord>>,
    ) {
        // The callback always reports failure and flags the result as unknown, giving how many
        // targets completed out of the total.
        ai.completeUi(
            "ui_save_file",
            buildJsonObject {
                put("completed", completed)
                put("total", targets.size)
                put("result_unknown", true)
            },
            success = false,
        )
        activeDownload = false
        // Authorization errors log out and return before state is written, so neither a notice nor
        // a pending list is set.
        if (error is ApiError && error.code in setOf(
                "auth_required",
                "access_denied",
                "scope_changed",
            )
        ) {
            logout()
            return
        }
        val message = when {
            error is TransferError -> error.message ?: "保存を確認できませんでした。"
            error is ApiError && error.code in setOf("file_changed", "file_unavailable") ->
                "ファイルが変更されました。一覧を更新してから再試行してください。"
            else -> "保存を完了できませんでした。接続と保存先を確認してください。"
        }
        // A batch prefixes the count: completed 1 of 3 targets shows "1/3件を保存しました。" before the
        // message, while a single target shows the message alone.
        state = state.copy(
            busy = false,
            fileNotice = FileNotice.error(
                if (targets.size == 1) {
                    message
                } else {
                    "$completed/${targets.size}件を保存しました。$message"
                },
            ),
            pendingDownloads = pending.getOrElse { emptyList() },
            pendingMessage = if (pending.isFailure) "保存履歴を確認できませんでした。" else null,
        )
        queuePrefetch()
    }

    // Pages through the destination folder until the source file shows up or the listing ends.
    private fun openPendingFolder(
        context: AccessContext,
        record: TransferRecord,
        path: List<String>,
        token: String,
    ): Listing {
        var page = api.list(
            context,
            record.spec.destinationParentId,
            path,
            token,
        )
        // Entries build up across pages, and the loop stops as soon as the source fileId appears,
        // so later pages are not fetched.
        val entries = page.entries.toMutableList()
        while (entries.none { it.fileId == record.spec.sourceId } && page.nextCursor != null) {
            // Checking the flag lets a cancelled worker stop between page requests; isInterrupted
            // leaves the flag set.
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException()
            }
            // Later pages pass the previous page's folder, cursor and snapshotId rather than the
            // original parent id and path.
            page = api.list(
                context,
                page.folder,
                token,
                page.nextCursor,
                page.snapshotId,
            )
            entries += page.entries
        }
        // A fileId repeated across pages fails the contract. For example, ids [a, b] then [b, c]
        // give four entries but three distinct ids, so this throws. Otherwise the last page's
        // metadata is returned with all the merged entries.
        return if (entries.map(FileEntry::fileId).toSet().size == entries.size) {
            page.copy(entries = entries)
        } else {
            throw ContractError()
        }
    }

    private fun listSharedLinkFolder(
        context: AccessContext,
        folder: FileEntry,
        token: String,
    ): Listing = api.list(context, folder, token)

    private fun reconcileDownload(
        record: TransferRecord,
        expected: Long,
        context: AccessContext,
        file: FileEntry,
        current: () -> Boolean,
        activeSession: LoginSession,
    ) {
        try {
            // A missing staging root is raised as a TransferError, so the catch block below shows
            // its own message.
            val stagingRoot = record.spec.stagingRoot
                ?: throw TransferError("一時領域を確認してください。")
            // The journal is closed by use after reconciling. The content callback fetches byte
            // ranges with the session's idToken.
            val saved = TransferJournal(Path.of(stagingRoot, "transfers.sqlite")).use { journal ->
                reconcileStagedDownload(
                    journal,
                    record.spec.operationId,
                    context,
                    file,
                    { offset, length ->
                        api.content(context, file, offset, length, activeSession.idToken)
                    },
                    current,
                ).also {
                    // Duplicate requests are cancelled only when reconciliation returns without
                    // throwing.
                    cancelDuplicateDownloadRequests(journal, record.spec)
                }
            }
            // The pending list is fetched before publish, so the publish block uses the result it
            // already has.
            val pending = runCatching { loadPendingDownloads(context) }
            publish(expected) {
                activeDownload = false
                state = state.copy(
                    busy = false,
                    fileNotice = FileNotice.success("保存を確認しました: ${saved.fileName}"),
                    pendingDownloads = pending.getOrElse { emptyList() },
                    pendingMessage = if (pending.isFailure) "保存履歴を確認できませんでした。" else null,
                )
                queuePrefetch()
            }
        } catch (error: Exception) {
            val pending = runCatching { loadPendingDownloads(context) }
            publish(expected) {
                activeDownload = false
                // This is the same authorization rule as the batch path; return@publish exits only
                // the publish block.
                if (error is ApiError && error.code in setOf(
                        "auth_required",
                        "access_denied",
                        "scope_changed",
                    )
                ) {
                    logout()
                    return@publish
                }
                state = state.copy(
                    busy = false,
                    fileNotice = FileNotice.error(
                        (error as? TransferError)?.message
                            ?: "前回の保存を確認できませんでした。",
                    ),
                    pendingDownloads = pending.getOrElse { emptyList() },
                    pendingMessage = if (pending.isFailure) "保存履歴を確認できませんでした。" else null,
                )
                queuePrefetch()
            }
        }
    }

    /**
     * Favorite and recent folders are both listed by their stored folderId and path under the
     * scope's context.
     */
    private fun listFavoriteFolder(
        scope: Scope,
        favorite: FavoriteFolder,
        token: String,
    ): Listing = api.list(scope.context, favorite.folderId, favorite.path, token)

    private fun listRecentFolder(
        scope: Scope,
        folder: FavoriteFolder,
        token: String,
    ): Listing = api.list(scope.context, folder.folderId, folder.path, token)

    // Loads a listing page in the background and publishes the result; with [preserve],
    // the new page is appended to the entries already shown.
    private fun runListing(
        scope: Scope,
        token: String,
        load: (String) -> Listing,
        current: Long,
        adopted: FutureTask<Listing>?,
        preserve: Listing?,
        unavailableMessage: String?,
        beforeNavigation: ScreenState
    ) {
        job = worker.submit {
            try {
                // The adopted task is passed to `resolveListing`, with a fallback lambda that
                // loads the page by `token`.
                val page = resolveListing(adopted) { load(token) }
                val listing = if (preserve == null) page else {
                    val combined = preserve.entries + page.entries
                    // Appended entries must be unique by both file id and path; preserved ids
                    // `a`,`b` plus page ids `b`,`c` give 4 entries but 3 distinct ids, so it
                    // throws.
                    if (combined.map(FileEntry::fileId).toSet().size != combined.size ||
                        combined.map(FileEntry::path).toSet().size != combined.size
                    ) throw ContractError()
                    // Keeps the new page's own fields and replaces only the entries with the
                    // combined list.
                    page.copy(entries = combined)
                }
                // Wrapped in `runCatching`, so a history failure only sets `pendingMessage` and
                // does not fail the listing.
                val pending =
                    runCatching { loadPendingDownloads(scope.context) }
                publish(current) {
                    activeTarget = null
                    // Only fresh, non-appended pages are cached, so a cached listing always
                    // matches a single page.
                    if (preserve == null) cache.put(page)
                    if (page.folder.path.isEmpty()) rootFolder = page.folder
                    // Moves the opened folder to the front, drops any older copy with the same
                    // folderId and keeps six; opening `B` with recents `A`,`B` gives `B`,`A`. Root
                    // and appended pages leave the list as it was.
                    val recentFolders = if (preserve != null || page.folder.path.isEmpty()) state.recentFolders
                    else FavoriteFolder(page.folder.fileId, page.folder.path).let { opened ->
                        listOf(opened) + state.recentFolders.filterNot {
                            it.folderId == opened.folderId
                        }
                    }.take(6)
                    state = state.copy(
                        busy = false,
                        listing = listing,
                        cached = false,
                        message = if (listing.entries.isEmpty()) "このフォルダーは空です。"
                        else "${listing.entries.size}件",
                        recentFolders = recentFolders,
                        pendingDownloads = pending.getOrElse { emptyList() },
                        pendingMessage = "保存履歴を確認できませんでした。".takeIf { pending.isFailure }
                    )
                    // Prefetch state is reset before queuing, so targets from the previous folder
                    // can be tried again.
                    prefetchAttempted.clear()
                    prefetchBlocked = false
                    queuePrefetch()
                }
            } catch (error: Exception) {
                publish(current) {
                    activeTarget = null
                    // `access_denied` is checked here before the auth check, so with an
                    // unavailable message it restores the screen instead of logging out.
                    val clearUnavailable = unavailableMessage != null && (
                        error is ApiError &&
                            error.code in setOf("file_unavailable", "file_changed", "access_denied")
                        )
                    if (clearUnavailable) {
                        state = state.copy(
                            busy = false,
                            listing = beforeNavigation.listing,
                            parents = beforeNavigation.parents,
                            message = unavailableMessage,
                            cached = beforeNavigation.cached,
                            fileNotice = FileNotice.error(unavailableMessage)
                        )
                        return@publish
                    }
                    val authRequired = error is ApiError && error.code in setOf(
                        "auth_required", "access_denied", "scope_changed"
                    )
                    if (authRequired) {
                        logout()
                        return@publish
                    }
                    val retriableListing = error is IOException ||
                        (error is ApiError && error.code in setOf(
                            "network", "timeout", "try_later", "upstream_failed"
                        ))
                    // Non-retriable errors clear the whole cache.
                    if (!retriableListing) cache.clear()
                    // The old listing is kept only for retriable errors when it came from the
                    // cache or when a page was being appended; otherwise the listing becomes null.
                    val fallback = retriableListing && (state.cached || preserve != null)
                    state = state.copy(
                        busy = false,
                        listing = state.listing.takeIf { fallback },
                        cached = fallback && state.cached,
                        message = if (fallback) "前回の表示です。最新の内容を取得できませんでした。再読込してください。"
                        else "一覧を取得できませんでした。再試行してください。"
                    )
                }
            }
        }
    }

    /**
     * Prefetch only non-root targets that are not in flight, not yet tried and not already cached.
     */
    private fun isPrefetchCandidate(
        context: AccessContext,
        target: ListingTarget
    ) = target.path.isNotEmpty() &&
        target != prefetch?.target &&
        target !in prefetchAttempted &&
        cache.get(context, target.folderId, target.path) == null

    private data class ListingTarget(
        val context: AccessContext,
        val folderId: String?,
        val path: List<String>
    )

    private data class EntryClipboard(
        val context: AccessContext,
        val entries: List<FileEntry>,
        val cut: Boolean,
        val marker: String
    )

    /**
     * Pairs a prefetch task with its target, so `isPrefetchCandidate` can skip the target that is
     * in flight.
     */
    private data class Prefetch(
        val target: ListingTarget,
        val task: FutureTask<Listing>
    )
}

/**
 * The token is refreshed this many seconds before its expiresAt.
 */
private const val refreshSkewSeconds = 30L
private const val prefetchAttemptLimit = 3
private const val prefetchDelayMillis = 750L
