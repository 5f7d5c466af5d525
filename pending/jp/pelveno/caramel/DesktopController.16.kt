/*
 * Manages a file-listing screen: it loads listing pages on daemon threads, merges appended pages,
 * and hands each state change to `publish` along with the `current` value passed to `runListing`.
 * A successful load updates the listing cache, the root folder, the recent-folder list and the
 * saved-download history, then resets the prefetch bookkeeping and queues the next prefetch. A
 * failed load does one of four things: it restores the screen from before navigation, logs out,
 * keeps the previous listing as a fallback, or clears both the cache and the listing.
 */
package jp.pelveno.caramel

import java.io.IOException
import java.util.concurrent.FutureTask

class DesktopController : AutoCloseable {
    private val cache = ListingCache()
    private var prefetch: Prefetch? = null
    /**
     * Targets already tried for prefetch, so the same one is not queued twice; cleared after every
     * successful listing.
     */
    private val prefetchAttempted = mutableSetOf<ListingTarget>()
    private var prefetchBlocked = false
    /**
     * Set whenever a loaded page's folder has an empty path, which is treated as the root.
     */
    private var rootFolder: FileEntry? = null
    private var activeTarget: ListingTarget? = null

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
        Thread {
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
                // Wrapped in `runCatching`, so a history failure only sets `transferError` and
                // does not fail the listing.
                val loadedDowns =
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
                    val favorites = if (preserve != null || page.folder.path.isEmpty()) state.recentFolders
                    else FavoriteFolder(page.folder.fileId, page.folder.path).let { current ->
                        listOf(current) + state.recentFolders.filterNot {
                            it.folderId == current.folderId
                        }
                    }.take(6)
                    state = state.copy(
                        isBusy = false,
                        listing = listing,
                        cached = false,
                        status = if (listing.entries.isEmpty()) "このフォルダーは空です。"
                        else "${listing.entries.size}件",
                        recentFolders = favorites,
                        recentDowns = loadedDowns.getOrElse { emptyList() },
                        transferError = "保存履歴を確認できませんでした。".takeIf { loadedDowns.isFailure }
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
                            isBusy = false,
                            listing = beforeNavigation.listing,
                            parents = beforeNavigation.parents,
                            status = unavailableMessage,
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
                        isBusy = false,
                        listing = state.listing.takeIf { fallback },
                        cached = fallback && state.cached,
                        status = if (fallback) "前回の表示です。最新の内容を取得できませんでした。再読込してください。"
                        else "一覧を取得できませんでした。再試行してください。"
                    )
                }
            }
        }.apply { isDaemon = true; name = "caramel-publish" }.start()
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
