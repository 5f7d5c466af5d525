/*
 * Drives the desktop screen's folder listings, login restore and logout, and background folder
 * prefetching, all through one shared state value. A listing first checks the session and shows
 * any cached copy at once. It then loads on a single-threaded worker and applies its result
 * through publish with the generation it captured, rolling back on failure. Login restore also
 * runs on that worker, and after a transient failure it re-arms itself with a timer that hops back
 * onto the Swing thread. prioritize feeds the prefetch fields, and stopPrefetch tears them down;
 * it can hand a running task over to a listing instead of cancelling it.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.mutableStateListOf
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

// Covers starting a folder listing (with an adopted prefetch), cancelling the current request,
// logging out, keeping and restoring a saved login, and steering prefetching.
//
// Members of the class used here but declared elsewhere:
//   var state: ScreenState (private set)
//   private fun updateUploadProgress(index: Int, status: UploadStatus, value: Long? = null)
//   fun root()
//   fun reloadFavorites()
//   private fun queuePrefetch()
//   private fun resetRequest()
//   private fun reset()
//   private fun scheduleRefresh(current: LoginSession)
//   private fun publish(expected: Long, block: () -> Unit)
//   private class ListingTarget
//   private class Prefetch
class DesktopController(
    private val vault: LoginVault?,
    private val api: ApiClient,
    private val audit: AuditController,
    private val feedback: FeedbackController,
    private val oauth: DesktopOAuth,
    private val notifications: DriveNotifications,
    private val cache: ListingCache,
) : AutoCloseable {
    /**
     * Listing, restore and logout work all queue on this one worker, so they run one at a time and
     * a logout POST waits behind any running load.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Runs the 30-second login retry scheduled by restoreLogin.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor()
    /**
     * Handle of the latest listing or restore task submitted to worker.
     */
    private var job: Future<*>? = null
    private var refreshJob: ScheduledFuture<*>? = null
    private var prefetchDelay: ScheduledFuture<*>? = null
    private var prefetch: Prefetch? = null
    /**
     * Prefetch task taken over by the current listing; cleared when that listing's result or
     * failure is published.
     */
    private var adoptedPrefetch: FutureTask<Listing>? = null
    private val prefetchQueue = ArrayDeque<ListingTarget>()
    /**
     * Folders prefetch has tried. prioritize never retries a folder in this set and gives up once
     * it holds three entries.
     */
    private val prefetchAttempted = mutableSetOf<ListingTarget>()
    private var priorityTarget: ListingTarget? = null
    /**
     * Set by cancel; while true, prioritize refuses to steer prefetching.
     */
    private var prefetchBlocked = false
    private var windowActive = false
    private var session: LoginSession? = null
    private var activeTarget: ListingTarget? = null
    private var refreshing = false
    private var activeDownload = false
    private var activeUpload = false
    /**
     * Volatile because the delayed retry lambda reads it. Background tasks capture it at submit
     * time, and the retry runs only if it is unchanged.
     */
    @Volatile private var generation = 0L
    /**
     * A Compose snapshot list, so status changes made through updateUploadProgress are observed by
     * the UI.
     */
    private val uploadProgress = mutableStateListOf<UploadProgress>()

    /**
     * preserve keeps an existing listing on screen during a reload. When it is given, the cache
     * and any prefetch are skipped, and a repeat request for a busy target is allowed. load
     * receives the ID token and runs on the worker.
     */
    private fun runListing(
        parents: List<FileEntry>,
        folderId: String,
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
        job =
            worker.submit {
                try {
                    // An adopted prefetch already loads this folder; wait for it instead of loading again.
                    val loaded = adopted?.get() ?: load(token)
                    publish(current) {
                        adoptedPrefetch = null
                        state =
                            state.copy(
                                busy = false,
                                cached = false,
                                listing = loaded,
                                message = "最新の内容です。",
                            )
                    }
                } catch (_: Exception) {
                    // The no-files message (or the caller's unavailableMessage) appears only when
                    // nothing was shown before and this was not a preserved reload; otherwise the
                    // old view stays with a failure note.
                    publish(current) {
                        adoptedPrefetch = null
                        state =
                            beforeNavigation.copy(
                                busy = false,
                                message =
                                    if (preserve == null && beforeNavigation.listing == null) {
                                        unavailableMessage ?: "現在の権限では、表示できるファイルがありません。"
                                    } else {
                                        "最新の読み込みに失敗しました。前回の表示を保っています。"
                                    },
                            )
                    }
                }
            }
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
                observingUploadConfirmation = false,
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
        forgetLogin()
        reset()
        state = ScreenState()
    }

    /**
     * Throws IllegalStateException when there is no vault, and ApiError auth_required when nobody
     * is logged in.
     */
    fun rememberLogin() {
        (vault ?: throw IllegalStateException())
            .save(session ?: throw ApiError("auth_required"))
    }

    fun forgetLogin() {
        vault?.clear()
    }

    /**
     * A vault failure only surfaces as a file notice; the login itself continues.
     */
    private fun persistLogin(current: LoginSession) {
        try {
            vault?.save(current)
        } catch (_: Exception) {
            state =
                state.copy(
                    fileNotice = FileNotice.error("次回起動用のログイン情報を保存できませんでした。"),
                )
        }
    }

    fun restoreLogin() {
        // Runs only with a vault, no session and nothing busy, so overlapping calls do nothing.
        if (vault == null || session != null || state.busy) return
        val current = generation
        state =
            state.copy(
                busy = true,
                message = "前回のログインを確認しています。",
            )
        job =
            worker.submit {
                try {
                    val saved = vault.load()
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
            prefetchAttempted.size < 3 &&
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

}
