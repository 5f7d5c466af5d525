/*
 * Keeps the signed-in session and the screen state for the desktop client, and runs network work
 * on single-thread daemon executors whose results are posted back to the Swing event thread. The
 * feature controllers share one ApiClient and read the current idToken through lambdas, so they
 * always see the latest session. Background prefetch is a chain: queuePrefetch builds the queue,
 * schedulePrefetch arms the timer, startPrefetch runs one FutureTask, and finishPrefetch caches
 * the result and queues again. Generation counters are bumped whenever requests are reset, so
 * callbacks from older requests are dropped. Token refresh is timed to run just before expiry and
 * rebuilds the state; reset and close tear everything down.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.mutableStateListOf
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import javax.swing.SwingUtilities
import kotlin.collections.ArrayDeque

// The DesktopController class is split into several parts. This part holds the prefetch
// queue and its scheduling, the token refresh flow, the reset and close paths, and the
// small UI callbacks. The other parts hold the remaining members.
//
// Used here, declared in other parts:
//   private fun setEntryClipboard(clipboard: EntryClipboard?)
//   var state: ScreenState  (getter public, setter private)
//   fun root()
//   private fun cancelPreview()
//   fun clearVersions()
//   fun reloadFavorites()
//   fun logout()
//   fun forgetLogin()
//   private fun persistLogin(current: LoginSession)
//   fun restoreLogin()
//   private fun stopPrefetch(task: FutureTask<Listing>? = null)
//   private class ListingTarget(context: AccessContext, folderId: String?, path: String?)
//   private class Prefetch(target: ListingTarget, task: FutureTask<Listing>)
class DesktopController : AutoCloseable {
    private val api = ApiClient()
    /**
     * Filled by onEntriesLoaded, keyed by fileId, and read by the AI controller through findEntry.
     * Each load and each AI change increments aiEntryEpoch, so currentToolEpoch lets the AI
     * controller tell which set of entries it is working against.
     */
    private val aiEntries = java.util.concurrent.ConcurrentHashMap<String, FileEntry>()
    private var aiEntryEpoch = 0L
    /**
     * When the AI controller reports a change, the clipboard, rootFolder and activeTarget are
     * cleared before root(), so the root is fetched again instead of being reused. onUiAction
     * always throws. Work events are posted to the event thread and passed to aiWorkEvent.
     */
    private val ai = PersonalAiController(
        api = api,
        currentToken = { session?.idToken },
        onUnauthorized = { error -> logout(); state = state.copy(message = error.message) },
        onOpenUri = { openLoginBrowser(it) },
        findEntry = aiEntries::get,
        onChanged = {
            aiEntries.clear()
            aiEntryEpoch++
            setEntryClipboard(null)
            rootFolder = null
            activeTarget = null
            root()
        },
        onEntriesLoaded = {
            aiEntries.clear()
            it.forEach { entry -> aiEntries[entry.fileId] = entry }
            aiEntryEpoch++
        },
        currentToolEpoch = { aiEntryEpoch },
        onUiAction = { _, _ -> error("操作画面を開けません。") },
        event = { event -> SwingUtilities.invokeLater { aiWorkEvent(event) } },
    )
    /**
     * Starts as a no-op, so work events that arrive before it is replaced are dropped.
     */
    private var aiWorkEvent: (AiWorkEvent) -> Unit = {}
    /**
     * After an audit change, the same clearing is done before root() so the root listing is loaded
     * fresh.
     */
    private val audit = AuditController(
        api,
        { session?.idToken },
        { setEntryClipboard(null); activeTarget = null; rootFolder = null; root() },
    )
    private val feedback = FeedbackController(api) { session?.idToken }
    private val sharing = SharingController(api, { session?.idToken }, { navigate(it) })
    private val driveSettings = DriveSettingsController(api) { session?.idToken }
    private val resources = DriveResourcesController(api) { session?.idToken }
    private val oauth = DesktopOAuth(api, { openLoginBrowser(it) })
    private val notifications = DriveNotifications(api) { session?.idToken }
    private val cache = ListingCache()
    /**
     * Each executor has one thread, so work of one kind runs one task at a time in the order it
     * was submitted. The threads are daemons and do not keep the JVM alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "caramel-api").apply { isDaemon = true } }
    private val favoriteWorker = Executors.newSingleThreadExecutor { r -> Thread(r, "caramel-favorite").apply { isDaemon = true } }
    private val previewWorker = Executors.newSingleThreadExecutor { r -> Thread(r, "caramel-preview").apply { isDaemon = true } }
    private val versionWorker = Executors.newSingleThreadExecutor { r -> Thread(r, "caramel-version").apply { isDaemon = true } }
    private val adminWorker = Executors.newSingleThreadExecutor { r -> Thread(r, "caramel-admin").apply { isDaemon = true } }
    private val prefetchWorker = Executors.newSingleThreadExecutor { r -> Thread(r, "caramel-prefetch").apply { isDaemon = true } }
    /**
     * The timer carries both the token refresh and the prefetch delay, so two threads let these
     * fire independently.
     */
    private val timer = java.util.concurrent.Executors.newScheduledThreadPool(2) { r -> Thread(r, "caramel-timer").apply { isDaemon = true } }
    private var job: java.util.concurrent.Future<*>? = null
    private val browserWorker = Executors.newSingleThreadExecutor { r -> Thread(r, "caramel-browser").apply { isDaemon = true } }
    private var browserJob: java.util.concurrent.Future<*>? = null
    private var publicLinkJob: java.util.concurrent.Future<*>? = null
    private var publicLinkGeneration = 0L
    private var favoriteJob: java.util.concurrent.Future<*>? = null
    private var adminJob: java.util.concurrent.Future<*>? = null
    private var refreshJob: java.util.concurrent.ScheduledFuture<*>? = null
    /**
     * Non-null only while a delay is pending. Together with prefetch, it keeps at most one
     * prefetch either waiting or running.
     */
    private var prefetchDelay: java.util.concurrent.ScheduledFuture<*>? = null
    private var prefetch: Prefetch? = null
    private var adoptedPrefetch: FutureTask<Listing>? = null
    private var session: LoginSession? = null
    @Volatile
    private var generation = 0L
    @Volatile
    private var favoriteGeneration = 0L
    @Volatile
    private var adminGeneration = 0L
    private val prefetchQueue = ArrayDeque<ListingTarget>()
    /**
     * Kept across queuePrefetch calls and cleared only by reset, so each target is tried at most
     * once per session. Its size is checked against prefetchAttemptLimit, which stops prefetching
     * after 3 attempts whether they succeeded or failed.
     */
    private val prefetchAttempted = mutableSetOf<ListingTarget>()
    private var priorityTarget: ListingTarget? = null
    /**
     * Set after any prefetch failure. It stops all further prefetching until reset clears it.
     */
    private var prefetchBlocked = false
    private var windowActive = false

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
        }, if (priorityTarget != null) 0L else prefetchDelayMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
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

    private var activeTarget: ListingTarget? = null
    private var rootFolder: FileEntry? = null
    private var refreshing = false
    private var activeDownload = false
    private var activeUpload = false
    private var pendingUpload: UploadBatch? = null

    private val uploadProgress = mutableStateListOf<UploadProgress>()
    private val imageReceiver = AiImageReceiver { ai.addImages(it) }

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
        setEntryClipboard(null)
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
        }, (remaining * 1_000).coerceAtLeast(1_000), java.util.concurrent.TimeUnit.MILLISECONDS)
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
            path = emptyList(),
            busy = true,
            message = "Google認証を更新しています。",
            favorites = emptyList(),
            cached = false,
            favoritesBusy = false,
            query = "",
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
}

/**
 * The token is refreshed this many seconds before its expiresAt.
 */
private const val refreshSkewSeconds = 30L
private const val prefetchAttemptLimit = 3
private const val prefetchDelayMillis = 750L
