/*
 * Runs the file-browser actions behind the desktop UI: paste, rename, create folder and delete
 * each make one or more remote API calls and return a notice string, while the upload and save
 * paths report their results to the UI state, the AI controller and the listing cache. An upload
 * plans its items once, records the plan in pendingUpload, and then runs it with an abort check
 * and a row callback. The `generation` value captured as `expected` ties each callback to the run
 * that started it. When an upload finishes, the cached listings are discarded and the current
 * folder is reloaded.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.nio.file.Path
import kotlin.Pair
import kotlin.Result
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DesktopController(
    private val api: ApiClient,
    private val ai: PersonalAiController,
    private val cache: ListingCache,
) : AutoCloseable {
    /**
     * These flags are cleared when a save or an upload finishes; on the upload side that happens
     * on both the success path and the failure path.
     */
    private var activeDownload = false
    private var activeUpload = false
    /**
     * This holds the last started plan, so that a later call can pass it back as `previous` and
     * resume the remaining items without planning again.
     */
    private var pendingUpload: UploadBatch? = null
    /**
     * The upload's abort check reads this from the upload thread, so it is volatile; any change
     * away from `expected` stops the run at its next check.
     */
    @Volatile private var generation = 0L
    /**
     * Every progress callback replaces this list wholesale, so it always holds the latest full set
     * of rows.
     */
    private val uploadProgress: SnapshotStateList<UploadProgress> = mutableStateListOf()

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
                state = state.copy(notice = FileNotice.progress(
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
                        activeSession.expiresAt > java.lang.System.currentTimeMillis() / 1000)) {
                        throw UploadIntakeError("送信を中断しました。残りを再開できます。")
                    }
                }) { rows -> onUploadRows(expected, rows) }
            publish(expected) {
                activeUpload = false
                // A conflict means a same-named file with different content. Any conflict turns
                // the notice into an error and is reported to the AI with success set to false.
                val conflict = uploadProgress.count { it.status == UploadStatus.CONFLICT }
                val complete = uploadProgress.count { it.status == UploadStatus.COMPLETE }
                state = state.copy(transferring = false, notice = if (conflict == 0)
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
                state = state.copy(transferring = false, notice = FileNotice.error(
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
        pending: Result<List<PendingDownload>>,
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
            saveRequest = null,
            transferring = false,
            notice = FileNotice.success(
                if (normalized.size == 1) {
                    "保存しました: ${normalized.single().second.fileName}"
                } else {
                    "${normalized.size}件を保存しました。"
                },
            ),
            pending = pending.getOrDefault(emptyList()),
            downloadHistoryError = "保存履歴を確認できませんでした。".takeIf { pending.isFailure },
        )
        // Prefetching is queued only after the state has been updated with the new pending list.
        queuePrefetch()
    }
}
