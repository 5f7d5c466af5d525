/*
 * Turns user actions into background drive API calls and folds the results back into the shared
 * ScreenState. Listing and profile work runs on one single-thread daemon executor, and previews
 * run on a second one, so a slow preview never waits behind a listing. Every navigation action
 * works out the breadcrumb parents, target folder id and path, then hands them to runListing.
 * Background results are applied through publish with the generation captured at submission, or
 * through SwingUtilities.invokeLater for previews.
 */
package jp.pelveno.caramel

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import javax.swing.SwingUtilities

class DesktopController(
    private val api: ApiClient = ApiClient(),
    private val resources: DriveResourcesController,
) : AutoCloseable {
    /**
     * Folder listings keyed by scope context and path; knownAncestors falls back to it, and
     * checkProfile empties it.
     */
    private val cache = ListingCache()
    /**
     * Daemon threads keep a pending call from holding the JVM open at exit, and a single thread
     * runs jobs in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor(
        ThreadFactory { runnable ->
            Thread(runnable, "offline-drive-api").apply { isDaemon = true }
        }
    )
    private val previewWorker = Executors.newSingleThreadExecutor(
        ThreadFactory { runnable ->
            Thread(runnable, "offline-drive-preview").apply { isDaemon = true }
        }
    )
    private var job: Future<*>? = null
    private var previewJob: Future<*>? = null
    private var session: LoginSession? = null
    private var rootFolder: FileEntry? = null
    /**
     * Volatile because worker threads read these counters, which are captured before a submission
     * and compared when the result arrives.
     */
    @Volatile private var generation = 0L
    @Volatile private var previewGeneration = 0L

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
        setEntryClipboard(null)
        resetRequest()
        val expected = generation
        state = state.copy(
            busy = true,
            error = "ドライブの割当を確認しています。",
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
                        error = when {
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
                        state = state.copy(busy = false, error = "割当を確認できませんでした。再試行してください。")
                    }
                }
            }
        }
    }

    fun root() {
        val scope = state.scope ?: return
        // The root has no parents, no folder id and an empty path.
        runListing(emptyList(), null, emptyList()) { token -> rootListing(scope, token) }
    }

    fun open(folder: FileEntry) {
        val listing = state.listing ?: return
        // Only folders from the listing currently on screen that permit listing can be opened.
        if (!folder.isFolder || !folder.canList || folder !in listing.entries) return
        runListing(knownAncestors(folder.path), folder.fileId, folder.path) { token -> openListing(listing, folder, token) }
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
        runListing(parents, folderId, path, message = "この場所を開けません。移動・削除・権限変更を確認してください。") { token ->
            openAncestorListing(listing, ancestors, depth, scope, token)
        }
    }

    fun more() {
        val listing = state.listing ?: return
        // Paging is skipped while busy or while a cached listing is shown, and needs a next
        // cursor.
        if (state.busy || state.cached) return
        val cursor = listing.nextCursor ?: return
        runListing(state.parents, listing.folder.fileId, listing.folder.path, listing) { token -> moreListing(listing, cursor, token) }
    }

    fun reloadCurrent() {
        val listing = state.listing
        val folder = listing?.folder
        val scope = state.scope ?: return
        // Storage figures are refreshed even when the reload then falls through to the root
        // listing.
        resources.refreshStorage()
        if (folder == null || folder.path.isEmpty()) return root()
        runListing(state.parents, folder.fileId, folder.path) { token -> reloadCurrentListing(scope, folder, token) }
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
            previewResult = null,
        )
        previewJob = previewWorker.submit {
            val preview = try {
                // The first lambda lets loading stop early once another preview has started or the
                // session has expired; the second fetches one byte range of the file.
                loadPreview(
                    file,
                    { previewGeneration == expectedPreview && activeSession.expiresAt > System.currentTimeMillis() / 1000 },
                    { offset, length -> previewChunk(context, file, activeSession, offset, length) },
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
                } else state = state.copy(previewBusy = false, previewResult = preview)
            }
        }
    }

}
