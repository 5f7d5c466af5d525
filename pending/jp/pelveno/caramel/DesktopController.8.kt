/*
 * Coordinates file actions on the current listing: pasting entries from an in-app clipboard,
 * renaming, creating folders, deleting, and starting or resuming uploads. Every server-side change
 * goes through runEntryOperation. It checks that the session has not expired, stops prefetching,
 * resets the request and marks the state busy. It then runs the action on the worker with the
 * session's ID token. Both the success and failure paths go through publish with the generation
 * captured before submission, and a success also drops cached listings and reloads the current
 * folder.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.mutableStateListOf
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

internal class DesktopController(
    private val files: FileClient,
    private val fileClipboard: FileClipboard,
    private val cache: ListingCache,
    private val worker: ExecutorService
) : AutoCloseable {
    /**
     * Observable per-item upload progress; canResumeUploads looks for paused, failed or uncertain
     * items here.
     */
    private val uploadProgress = mutableStateListOf<UploadProgress>()
    private var activeUpload = false
    private var pendingUpload: UploadBatch? = null
    private var session: LoginSession? = null
    private var job: Future<*>? = null
    /**
     * Volatile so the value written on one thread is seen by code running on worker threads.
     */
    @Volatile
    private var generation = 0L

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
            files.pasteEntries(listing.context, target.fileId, clipboard.entries, clipboard.cut, token)
        }
        return true
    }

    fun renameEntry(entry: FileEntry, name: String) {
        // Unchanged names and names rejected by safePathPart are ignored silently.
        if (!canRename(entry) || name == entry.name || !safePathPart(name)) return
        val listing = state.listing ?: return
        runEntryOperation("名称を変更しています。") { token ->
            files.rename(listing.context, entry.fileId, entry.path, name, token)
        }
    }

    fun createFolder(name: String) {
        if (!canCreateFolder() || !safePathPart(name)) return
        val listing = state.listing ?: return
        runEntryOperation("フォルダーを作成しています。") { token ->
            files.createFolder(listing.context, listing.folder.fileId, listing.folder.path, name, token)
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
            files.deleteEntry(listing.context, entries.map { it.fileId to it.path }, token)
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

}
