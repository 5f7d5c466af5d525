/*
 * Drives a desktop client's sign-in, admin invitation flow and upload progress, and exposes
 * everything as one Compose-observed ScreenState that the sharing, drive-settings and resource
 * sub-controllers also update through their copy lambdas. Slow work runs on three single-thread
 * executors: worker for login, browserWorker for launching the browser, and adminWorker for
 * invitations. Each task captures generation or adminGeneration when it is submitted and hands its
 * result to publish or publishAdmin with that value. The admin calls need the unexpired session
 * that a completed login stores.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * loginBrowser opens a sign-in URI and is used in two places: passed to oauth.signIn during login,
 * and called again from openLoginPage.
 */
class DesktopController(
    private val loginBrowser: (URI) -> Unit,
) :
    AutoCloseable {
    private val api = ApiClient()
    /**
     * Caches FileEntry values by file id. aiEntry only checks this cache when the current listing
     * has no matching entry.
     */
    private val aiEntries = ConcurrentHashMap<String, FileEntry>()
    /**
     * Holds the generation at the last cache clear, so cached entries stop counting as soon as
     * generation moves past it.
     */
    private var aiEntryEpoch = 0L
    /**
     * The trailing lambda empties aiEntries and stamps aiEntryEpoch with the current generation,
     * which makes later cache hits valid again.
     */
    val sharing = SharingController(api, ::session, ::logout, { current -> state.copy(sharing = current) }) {
        aiEntries.clear()
        aiEntryEpoch = generation
    }
    val driveSettings =
        DriveSettingsController(api, ::session, ::logout, { current -> state.copy(driveSettings = current) })

    val resources =
        DriveResourcesController(api, ::session, ::logout, { current -> state.copy(driveResources = current) })

    // Cached AI entries only count while they belong to the current generation.
    fun aiEntry(id: String): FileEntry? =
        state.listing?.entries?.singleOrNull { it.fileId == id }
            ?: aiEntries[id]?.takeIf { aiEntryEpoch == generation }
    private val oauth = DesktopOAuth(api::beginLogin, api::completeLogin)
    /**
     * notify yields true when there is no tray or its showInfoNotification did not return true.
     * isAppActive treats a running upload as activity even when the main window is inactive.
     */
    val notifications = DriveNotifications(
        api::presence,
        notify = { title, body -> tray?.showInfoNotification(title, body) != true },
        openDrive = DesktopUiSignal::requestReturnHomeAndNavigation,
        isAppActive = { activeUpload || DesktopWindowActivity.isMainWindowActive },
    )
    /**
     * Each executor has one thread, so tasks of the same kind run strictly in order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val adminWorker = Executors.newSingleThreadExecutor()
    private var job: Future<*>? = null
    private val browserWorker = Executors.newSingleThreadExecutor()
    private var browserJob: Future<*>? = null
    private var adminJob: Future<*>? = null
    /**
     * Only assigned inside the publish block of a successful login.
     */
    private var session: LoginSession? = null
    private var activeUpload = false

    private val entryClipboardHolder = mutableStateOf<EntryClipboard?>(null)
    private var entryClipboard: EntryClipboard?
        get() = entryClipboardHolder.value
        set(value) {
            entryClipboardHolder.value = value
        }

    /**
     * Volatile because worker threads read it, for example in the login catch block to decide
     * whether to stay silent.
     */
    @Volatile
    private var generation = 0L

    @Volatile
    private var adminGeneration = 0L
    /**
     * Every screen update replaces the whole ScreenState through copy or a new instance, and the
     * setter is private, so only this controller writes it.
     */
    private val stateHolder = mutableStateOf(ScreenState())
    var state: ScreenState
        get() = stateHolder.value
        private set(value) {
            stateHolder.value = value
        }

    /**
     * Rows are addressed by list position; updateUploadProgress relies on those indices.
     */
    val uploadProgress = mutableStateListOf<UploadProgress>()
    private val uploadBatchHolder = mutableStateOf(0L)
    var uploadBatch: Long
        get() = uploadBatchHolder.value
        private set(value) {
            uploadBatchHolder.value = value
        }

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
                // The WAITING_FOR_BROWSER step copies the existing state, so fields such as
                // loginBrowserBusy survive while loginUri is added. Every other step replaces the
                // state outright.
                val loginSession = oauth.signIn(invitationId, { step, uri ->
                    publish(current) {
                        state = if (step == LoginStep.WAITING_FOR_BROWSER)
                            state.copy(
                                busy = true,
                                loginStep = step,
                                loginUri = uri,
                                message = step.message,
                            )
                        else
                            ScreenState(busy = true, loginStep = step, message = step.message)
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
            createdInvitation = null,
            targetConnections = emptyList(),
        )
        val currentAdminGeneration = adminGeneration
        adminJob = adminWorker.submit {
            try {
                val connections = api.adminConnections(token).items
                publishAdmin(currentAdminGeneration) {
                    state = state.copy(
                        invitationBusy = false,
                        targetConnections = connections,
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
        state = state.copy(invitationBusy = true, invitationMessage = null, createdInvitation = null)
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
                        createdInvitation = invitation,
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

}
