/*
 * Acts as the desktop file browser's controller: it checks the current listing, scope and
 * per-entry capabilities before allowing any operation, and replaces the immutable state through
 * copy. Version history is fetched on a single daemon worker thread, and the result is posted back
 * to the Swing event thread. Preview and version requests each carry a generation counter.
 * Clearing a request bumps its counter, so a late result from an older request is ignored.
 */
package jp.pelveno.caramel

import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class DesktopController : AutoCloseable {
    private val fileClipboard = FileClipboard()
    private var session: LoginSession? = null
    private val api = ApiClient(RuntimeConfig.apiBase)
    private var previewJob: Future<*>? = null
    /**
     * Bumped by cancelPreview. It is volatile because it is also read outside the event thread.
     */
    @Volatile private var previewGeneration = 0L
    private var versionJob: Future<*>? = null
    /**
     * Every clearVersions call increments this. loadVersions captures the value, and its
     * event-thread callback applies a result only if the value is unchanged.
     */
    @Volatile private var versionGeneration = 0L
    /**
     * A single thread runs version requests one at a time in submission order. Being a daemon, it
     * does not keep the JVM alive.
     */
    private val versionWorker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "caramel-version-client").apply {
            isDaemon = true
        }
    }

    fun clearPreview() {
        // Returns early when nothing is set, so no identical state is rebuilt.
        if (state.previewFileId == null && !state.previewBusy && state.preview == null) return
        cancelPreview()
        state = state.copy(previewFileId = null, previewBusy = false, preview = null)
    }

    private fun cancelPreview() {
        previewGeneration += 1L
        previewJob?.cancel(true)
        previewJob = null
        // Closes the current preview before the state copy drops its reference.
        state.preview?.close()
    }

    fun loadVersions(file: FileEntry) {
        val listing = state.listing ?: return
        // The file must belong to the listing for the active scope, and folders have no version
        // history.
        if (state.scope?.context != listing.context || file !in listing.entries || file.isFolder) return
        if (file.capabilities.none { it.operation == "download" && it.permitted && it.supported }) return
        // Session expiry is held in epoch seconds.
        val activeSession = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }
        // Expiry is compared in whole seconds. For example, expiresAt 1000 with a clock of 999500
        // ms gives 999, so the session passes. A missing or expired session logs out instead.
        if (activeSession == null) {
            logout()
            return
        }
        // This cancels any earlier job and bumps the counter before it is captured, so only this
        // request's callback can match.
        clearVersions()
        val expected = versionGeneration
        val context = listing.context
        val folderId = listing.folder.fileId
        state = state.copy(
            versionFileId = file.fileId,
            versionsBusy = true,
            versions = emptyList(),
            versionsMessage = null,
        )
        // The worker catches every Exception, so the pair is either the versions with a null
        // message or null with a message.
        versionJob = versionWorker.submit(Runnable {
            val result = try {
                api.versions(context, file, activeSession.idToken) to null
            } catch (error: Exception) {
                // A non-ApiError has a null code and falls to the generic connection message.
                null to when ((error as? ApiError)?.code) {
                    "auth_required", "scope_changed", "access_denied" -> "現在の権限を確認できません。再ログインしてください。"
                    "file_unavailable", "file_changed" -> "ファイルが変更されました。一覧を更新してください。"
                    "unsupported" -> "版履歴はこの接続では利用できません。"
                    else -> "版履歴を取得できません。接続を確認してください。"
                }
            }
            SwingUtilities.invokeLater {
                // Drop results of a request that was superseded or whose view has changed.
                if (versionGeneration == expected &&
                    state.scope?.context == context &&
                    state.listing?.folder?.fileId == folderId &&
                    state.versionFileId == file.fileId
                ) {
                    // On failure the list stays empty and the message is shown.
                    state = state.copy(
                        versionsBusy = false,
                        versions = result.first ?: emptyList(),
                        versionsMessage = result.second,
                    )
                }
            }
        })
    }

    /**
     * The counter is bumped and the job cancelled even when the state is already empty, so pending
     * callbacks are still dropped.
     */
    fun clearVersions() {
        versionGeneration += 1L
        versionJob?.cancel(true)
        versionJob = null
        if (state.versionFileId != null || state.versionsBusy || state.versions.isNotEmpty() || state.versionsMessage != null) {
            state = state.copy(
                versionFileId = null,
                versionsBusy = false,
                versions = emptyList(),
                versionsMessage = null,
            )
        }
    }

    fun save(file: FileEntry, destination: Path) {
        saveTargets(listOf(file to destination))
    }

    fun saveMany(files: List<FileEntry>, directory: Path) {
        // An empty list or repeated fileIds saves nothing.
        if (files.isEmpty() || files.map { it.fileId }.toSet().size != files.size) return
        val base = directory.toAbsolutePath().normalize()
        val targets = files.map { it to base.resolve(it.name).normalize() }
        // A whole batch is rejected if any name escapes the directory. For example, "../x"
        // normalizes outside base, and "." normalizes to base itself.
        if (targets.any { (_, target) -> target == base || !target.startsWith(base) }) return
        saveTargets(targets)
    }

    /**
     * The destination defaults to the current folder. It must be that folder or a listed folder
     * entry with a permitted, supported create_file capability.
     */
    fun canUpload(destination: FileEntry? = null): Boolean {
        val current = state.listing ?: return false
        val target = destination ?: current.folder
        return !state.busy && !state.authBusy && !state.cached &&
            state.scope?.accessMode == "write" &&
            state.scope?.context == current.context &&
            target.isFolder &&
            (target == current.folder || target in current.entries) &&
            target.capabilities.any { it.operation == "create_file" && it.permitted && it.supported }
    }

    /**
     * This is the shared gate for entry operations. The entry must be in listing.entries, so the
     * current folder itself never qualifies.
     */
    private fun canOperate(entry: FileEntry, operation: String): Boolean {
        val listing = state.listing ?: return false
        return !state.busy && !state.cached && !state.authBusy &&
            state.scope?.accessMode == "write" &&
            state.scope?.context == listing.context &&
            entry in listing.entries &&
            entry.capabilities.any { it.operation == operation && it.permitted && it.supported }
    }

    fun canRename(entry: FileEntry): Boolean = canOperate(entry, "rename")

    fun canCopy(entry: FileEntry): Boolean = canOperate(entry, "copy")

    /**
     * Cutting is checked against the "move" capability.
     */
    fun canCut(entry: FileEntry): Boolean = canOperate(entry, "move")

    fun canDelete(entry: FileEntry): Boolean = canOperate(entry, "delete")

    /**
     * Every entry must pass the copy or cut gate. The destination may be a listed entry, a parent
     * in state.parents, or the current folder.
     */
    fun canDropEntries(entries: List<FileEntry>, destination: FileEntry, copy: Boolean = false): Boolean {
        val listing = state.listing ?: return false
        return entries.isNotEmpty() &&
            entries.all { if (copy) canCopy(it) else canCut(it) } &&
            (destination in listing.entries || destination in state.parents || destination == listing.folder) &&
            acceptsInternalDrop(entries, destination, copy)
    }

    fun reportDragUnavailable() {
        state = state.copy(
            notice = FileNotice.info(
                if (state.scope?.accessMode == "read") {
                    "このドライブは閲覧のみです。移動やアップロードはできません。"
                } else {
                    "この項目は現在移動できません。"
                },
            ),
        )
    }

    fun canCreateFolder(): Boolean {
        val folder = state.listing?.folder ?: return false
        return !state.busy && !state.cached && !state.authBusy &&
            state.scope?.accessMode == "write" &&
            folder.capabilities.any { it.operation == "create_folder" && it.permitted && it.supported }
    }

    fun copyEntries(entries: List<FileEntry>, cut: Boolean) {
        val listing = state.listing ?: return
        if (entries.isEmpty() || entries.map { it.fileId }.toSet().size != entries.size) return
        if (entries.any { if (cut) !canCut(it) else !canCopy(it) }) return
        // The system clipboard is marked first. If that fails, an error is reported and
        // entryClipboard is left unchanged.
        val marker = try {
            fileClipboard.markEntries()
        } catch (_: Exception) {
            uploadError("クリップボードへコピーできませんでした。")
            return
        }
        // Keeps the listing context so a later paste can be tied to where the entries came from.
        entryClipboard = EntryClipboard(listing.context, entries, cut, marker)
        state = state.copy(
            notice = FileNotice.info(
                if (cut) {
                    "${entries.size}件を移動先へ貼り付けてください。"
                } else {
                    "${entries.size}件をコピー先へ貼り付けてください。"
                },
            ),
        )
    }
}
