/*
 * Runs the desktop save flow: it lists folders through ApiClient, reconciles staged downloads
 * against a local transfer journal, and reports each outcome to the PersonalAiController UI
 * callback and to state. Every finishing path clears activeDownload before any queuePrefetch call.
 * Errors coded auth_required, access_denied or scope_changed end in logout with no notice. After
 * each outcome the pending downloads are reloaded, and if that reload fails the list is empty and
 * a separate history message is set, so the main notice still shows.
 */
package jp.pelveno.caramel

import java.nio.file.Path
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DesktopController(
    private val api: ApiClient,
    private val ai: PersonalAiController,
) : AutoCloseable {
    /**
     * Cleared on every finishing path below, whether the save succeeded or failed.
     */
    private var activeDownload = false

    // Reports a save batch that stopped on an error before every target was confirmed.
    private fun saveTargetsResult(
        error: Exception,
        targets: List<SaveFile>,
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
            notice = FileNotice.error(
                if (targets.size == 1) {
                    message
                } else {
                    "$completed/${targets.size}件を保存しました。$message"
                },
            ),
            pendingDownloads = pending.getOrElse { emptyList() },
            requestsMessage = if (pending.isFailure) "保存履歴を確認できませんでした。" else null,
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
                    notice = FileNotice.success("保存を確認しました: ${saved.fileName}"),
                    pendingDownloads = pending.getOrElse { emptyList() },
                    requestsMessage = if (pending.isFailure) "保存履歴を確認できませんでした。" else null,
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
                    notice = FileNotice.error(
                        (error as? TransferError)?.message
                            ?: "前回の保存を確認できませんでした。",
                    ),
                    pendingDownloads = pending.getOrElse { emptyList() },
                    requestsMessage = if (pending.isFailure) "保存履歴を確認できませんでした。" else null,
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
}
