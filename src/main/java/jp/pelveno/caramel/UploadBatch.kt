/*
 * Uploads a list of local items into a remote target folder in order, keeping one progress row per
 * item and emitting a snapshot after each change. run resolves each item's parent from folders
 * reached earlier in the same run, and lists each remote folder once through directoryEntries. It
 * then reuses an identical existing entry, creates a folder, or sends the file. Files completed in
 * an earlier run are skipped, and completedFolders detects folders moved or replaced since then.
 * On an exception the current row gets a failure status, WAITING rows become PAUSED, and the error
 * is rethrown.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import java.nio.file.LinkOption

class UploadBatch(
    val context: AccessContext,
    val target: FileEntry,
    val items: List<LocalUploadItem>,
) {
    /**
     * One row per item at the same index as items; the path is joined with "/", so ["a", "b.txt"]
     * becomes "a/b.txt".
     */
    private val progress = items
        .map { UploadProgress(it.relativePath.joinToString("/"), it.size) }
        .toMutableList()
    /**
     * Folder path to the file id it resolved to; it lives on the batch, so a later run can tell
     * whether that folder was replaced or removed.
     */
    private val completedFolders = linkedMapOf<List<String>, String>()

    fun snapshot(): List<UploadProgress> = progress.toList()

    fun run(remote: UploadRemote, check: () -> Unit, emit: (List<UploadProgress>) -> Unit) {
        // Maps a folder path to its remote entry, starting with the empty path for target; a
        // folder item must come before its contents or their parent lookup fails.
        val parents = mutableMapOf<List<String>, FileEntry>(emptyList<String>() to target)
        // Remote listings keyed by folder fileId, built fresh on each run.
        val childCache = linkedMapOf<String, MutableMap<String, FileEntry>>()
        var current = -1
        var sendStarted = false
        try {
            for ((index, item) in items.withIndex()) {
                current = index
                sendStarted = false
                check()
                // Completed files are skipped on a rerun, but folders are always resolved again so
                // that parents is refilled for their contents.
                if (!item.directory && progress[index].status == UploadStatus.COMPLETE) {
                    continue
                }
                // For ["a", "b.txt"] this looks up ["a"], and a top-level item looks up []
                // (target); a parent that conflicted is absent, so everything under it is marked
                // CONFLICT.
                val parent = parents[item.relativePath.dropLast(1)]
                if (parent == null) {
                    update(emit, index, UploadStatus.CONFLICT, 0, "親フォルダーが競合しています。")
                    continue
                }
                checkLocalUpload(item)
                update(emit, index, UploadStatus.CHECKING, 0)
                val children = directoryEntries(childCache, check, remote, parent)
                val existing = children[item.relativePath.last()]
                val entry = if (item.directory) {
                    val knownId = completedFolders[item.relativePath]
                    // The name is taken either by a non-folder or by a folder whose id differs
                    // from the one this batch recorded earlier.
                    if (existing != null &&
                        (!existing.isFolder || knownId != null && existing.fileId != knownId)
                    ) {
                        update(
                            emit,
                            index,
                            UploadStatus.CONFLICT,
                            0,
                            "同名の別項目があります。元のフォルダーは変更されています。",
                        )
                        continue
                    }
                    // A folder recorded by an earlier run is no longer in its parent.
                    if (existing == null && knownId != null) {
                        update(
                            emit,
                            index,
                            UploadStatus.CONFLICT,
                            0,
                            "作成済みフォルダーが移動・削除されています。",
                        )
                        continue
                    }
                    existing ?: run {
                        check()
                        // Set before createFolder so a failure during creation is reported as
                        // possibly applied.
                        sendStarted = true
                        update(emit, index, UploadStatus.VERIFYING)
                        remote.createFolder(parent, item.relativePath.last())
                    }
                } else if (existing != null) {
                    // An existing file is accepted only if it has the same size and identical
                    // bytes; it is never overwritten.
                    if (existing.isFolder ||
                        existing.size != item.size ||
                        !matches(item, existing, remote, check)
                    ) {
                        update(
                            emit,
                            index,
                            UploadStatus.CONFLICT,
                            0,
                            "同名の内容が異なります。上書きせず、他の項目を続けます。",
                        )
                        continue
                    }
                    // Checked again because the local file may have changed while it was being
                    // compared.
                    checkLocalUpload(item)
                    existing
                } else {
                    check()
                    update(emit, index, UploadStatus.SENDING, 0)
                    remote.send(item, parent, check) { status, sent ->
                        sendStarted = status == UploadStatus.VERIFYING
                        update(emit, index, status, sent)
                    }
                }
                check()
                // Adding the entry to the cached listing lets a later item with the same name in
                // this folder find it.
                children[entry.name] = entry
                if (item.directory) {
                    parents[item.relativePath] = entry
                    completedFolders[item.relativePath] = entry.fileId
                }
                update(
                    emit,
                    index,
                    UploadStatus.COMPLETE,
                    item.size,
                    when {
                        existing == null -> ""
                        item.directory -> "保存先フォルダーを確認済み"
                        else -> "保存済み・内容一致"
                    },
                )
            }
        } catch (error: Exception) {
            // Only the item in flight is marked failed, and not if it had already reached
            // COMPLETE.
            if (current in progress.indices && progress[current].status !=
                UploadStatus.COMPLETE
            ) {
                progress[current] = progress[current].copy(
                    status = uploadFailureStatus(sendStarted, error),
                    reason = uploadFailureReason(error),
                )
            }
            progress.indices.forEach { index ->
                if (progress[index].status == UploadStatus.WAITING) {
                    progress[index] = progress[index].copy(status = UploadStatus.PAUSED)
                }
            }
            emit(snapshot())
            throw error
        }
    }

    private fun directoryEntries(
        caches: MutableMap<String, MutableMap<String, FileEntry>>,
        checkCancelled: () -> Unit,
        remote: UploadRemote,
        parent: FileEntry,
    ): MutableMap<String, FileEntry> = caches.getOrPut(parent.fileId) {
        val loaded = linkedMapOf<String, FileEntry>()
        var token: String? = null
        var snapshot: String? = null
        val tokens = mutableSetOf<String>()
        do {
            checkCancelled()
            val page = remote.list(parent, token, snapshot)
            // A page for another context, folder id or path is rejected.
            if (page.context != context || page.folder.fileId != parent.fileId ||
                page.folder.path != parent.path
            ) {
                throw ContractError()
            }
            page.entries.forEach { if (loaded.put(it.name, it) != null) throw ContractError() }
            token = page.nextCursor
            snapshot = page.snapshotId
            // A repeated cursor is rejected, so paging cannot loop forever.
            if (token != null && !tokens.add(token)) throw ContractError()
        } while (token != null)
        loaded
    }

    private fun matches(
        item: LocalUploadItem,
        existing: FileEntry,
        remote: UploadRemote,
        checkCancelled: () -> Unit,
    ): Boolean {
        val source = item.source ?: throw ContractError()
        Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS).use { input ->
            var offset = 0L
            // Compares chunk by chunk; runs at least once so empty files are checked too.
            do {
                checkCancelled()
                // Chunks are at most 4 MiB, so a 10 MiB file is read as 4, 4 and 2 MiB; an empty
                // file gives 0.
                val expected = minOf(4L * 1024 * 1024, item.size - offset).toInt()
                val local = input.readNBytes(expected)
                // At least 1 byte is requested, so a non-empty remote file fails the size test
                // against an expected 0.
                val bytes = remote.content(existing, offset, maxOf(1, expected))
                if (bytes.size != expected || !local.contentEquals(bytes)) return false
                offset += expected
            } while (offset < item.size)
        }
        return true
    }

    private fun update(
        emit: (List<UploadProgress>) -> Unit,
        index: Int,
        status: UploadStatus,
        sent: Long = progress[index].sentBytes,
        reason: String = "",
    ) {
        progress[index] = progress[index].copy(sentBytes = sent, status = status, reason = reason)
        emit(snapshot())
    }

}

/**
 * Throws UploadIntakeError when a file is a symlink, is not a regular file, or changed size; the
 * time is compared only when modifiedMillis is set, and otherwise the function returns after the
 * size test.
 */
fun checkLocalUpload(item: LocalUploadItem) {
    if (item.directory) return
    val source = item.source ?: throw ContractError()
    if (Files.isSymbolicLink(source) ||
        !Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) ||
        Files.size(source) != item.size ||
        (item.modifiedMillis ?: return) !=
        Files.getLastModifiedTime(source, LinkOption.NOFOLLOW_LINKS).toMillis()
    ) {
        throw UploadIntakeError("元ファイルが変更・移動されました。同じ保存先で選び直してください。")
    }
}
