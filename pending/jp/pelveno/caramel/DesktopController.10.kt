/*
 * Runs folder browsing, shared-link opening, download reconciliation and favorites upkeep against
 * an ApiClient, keeping network calls off the Swing UI thread. General requests and favorites
 * requests use separate single-thread executors, so a favorites update never waits behind a
 * listing or transfer. Each request reads a generation counter before it submits work and hands
 * that value back with its result, so a reply to an older request can be told apart. Every action
 * first looks for a session whose expiresAt, in seconds, lies in the future, and logs out if there
 * is none.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

@Suppress("TooManyFunctions")
internal class DesktopController(
    private val api: ApiClient,
) : AutoCloseable {
    /**
     * Each executor runs one task at a time, so requests of the same kind run in the order they
     * were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val favoriteWorker = Executors.newSingleThreadExecutor()
    private var job: Future<*>? = null
    private var favoriteJob: Future<*>? = null
    private var session: LoginSession? = null
    /**
     * Set while reconcile is in flight and cleared only when its result is published.
     */
    private var activeDownload = false

    /**
     * Read by the worker thread inside reconcile's validity check while other threads may change
     * it, so it is volatile to keep the newest value visible.
     */
    @Volatile
    private var generation = 0L

    /**
     * Compared by publishFavorite on the UI thread to drop favorites replies that a newer request
     * has replaced.
     */
    @Volatile
    private var favoriteGeneration = 0L

    /**
     * Does nothing unless a scope exists, the shared-link dialog is open and no other operation is
     * busy.
     */
    fun openSharedLink(url: String) {
        val context = state.scope?.context ?: return
        if (!state.sharedLinkOpen || state.busy || state.authBusy || state.sharedLinkBrowserBusy) return
        if (!isXdriveSharedLink(url)) {
            state = state.copy(sharedLinkError = "Xdriveの共有リンクを、そのまま貼り付けてください。")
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
        state = state.copy(busy = true, sharedLinkBrowserBusy = true, sharedLinkError = null)
        job = worker.submit {
            try {
                val folder = api.resolveLink(context, url, token)
                publish(expected) {
                    // Closes the dialog and clears the busy flags before runListing lists the
                    // resolved folder by its fileId.
                    state = state.copy(busy = false, sharedLinkOpen = false, sharedLinkBrowserBusy = false)
                    runListing(
                        knownAncestors(folder.path),
                        folder.fileId,
                        folder.path,
                        failureMessage = "共有先を開けませんでした。共有した職員に確認してください。",
                    ) { idToken -> api.listFolder(context, folder.fileId, idToken) }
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
                        sharedLinkBrowserBusy = false,
                        sharedLinkError = sharedLinkFailure(error),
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
        state = state.copy(busy = true, busyTitle = "前回の保存を確認しています。", transferError = null)
        job = worker.submit {
            try {
                // The current lambda is passed in so the API call can check that the request is
                // still the newest and the session has not expired.
                api.reconcileDownload(context, file, record, activeSession.idToken, current)
                publish(expected) {
                    activeDownload = false
                    state = state.copy(busy = false, busyTitle = "")
                }
            } catch (error: Exception) {
                // Failure ends like success: busy and busyTitle are cleared, and transferError
                // stays null.
                publish(expected) {
                    activeDownload = false
                    state = state.copy(busy = false, busyTitle = "")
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
            failureMessage = "お気に入りの場所を開けません。移動・削除・権限変更を確認し、必要なら登録を解除してください。",
        ) { token -> api.listFolder(scope.context, favorite.folderId, token) }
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
            failureMessage = "最近開いた場所を開けません。移動・削除・権限変更を確認してください。",
        ) { token -> api.listFolder(scope.context, folder.folderId, token) }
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
}
