/*
 * Runs a desktop file client's saves and uploads, and the shared-link dialog. Saves and uploads
 * run one at a time on a single background worker, and browser launches for shared links run on a
 * second worker. Each transfer request calls stopPrefetch and resetRequest, then records the
 * current generation and passes it to publish along with its result. Saves and uploads need a
 * login session that has not expired; otherwise they call logout. The shared-link dialog keeps its
 * own counter, and that counter is checked again on the Swing event thread before a browser result
 * is shown.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.mutableStateListOf
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref

class DesktopController(
    private val sharedLinkBrowser: (URI) -> Unit
) : AutoCloseable {
    /**
     * A single-thread executor, so saves and uploads queue and run one after another; job holds
     * the task submitted most recently.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var job: Future<*>? = null
    /**
     * A separate thread, so a slow browser launch never waits behind a transfer, or holds one up.
     */
    private val browserWorker = Executors.newSingleThreadExecutor()
    private var publicLinkJob: Future<*>? = null
    /**
     * Bumped by every show, dismiss and open; a browser result is applied only if this still
     * equals the value its request captured.
     */
    private var publicLinkGeneration = 0L

    private var session: LoginSession? = null
    /**
     * Volatile because the save task reads it on the worker thread inside stillActive.
     */
    @Volatile
    private var generation = 0L
    private var activeDownload = false
    private var activeUpload = false
    private var pendingUpload: UploadBatch? = null
    /**
     * A Compose snapshot list, so observers see changes; it is cleared only when a fresh batch
     * starts, not on resume.
     */
    private val uploadProgress = mutableStateListOf<UploadProgress>()

    /**
     * Restarts the kept batch with no new roots, reusing the batch's own context and target; it
     * does nothing if resuming is not allowed or no batch is pending.
     */
    fun resumeUploads() {
        if (!canResumeUploads()) return
        val previous = pendingUpload ?: return
        startUploads(previous, emptyList(), previous.context, previous.target)
    }

    private fun startUploads(
        previous: UploadBatch?,
        roots: List<Path>,
        context: AccessContext,
        target: FileEntry
    ) {
        // Expiry is compared in whole seconds: 5999 ms becomes 5, so a session with expiresAt 5
        // already counts as expired and triggers logout.
        val activeSession = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }
            ?: run {
                logout()
                return
            }
        stopPrefetch()
        resetRequest()
        // Read after resetRequest, so the task compares against the generation that belongs to
        // this request.
        val expected = generation
        activeUpload = true
        // A null previous marks a fresh batch: the batch counter advances, and any pending batch
        // and its progress rows are dropped; a resume keeps them.
        if (previous == null) {
            uploadBatch += 1
            pendingUpload = null
            uploadProgress.clear()
        }
        state = state.copy(
            busy = true,
            notice = FileNotice.progress("保存先と転送項目を確認しています。")
        )
        job = worker.submit {
            runStartUploads(previous, this, expected, context, activeSession, roots, target)
        }
    }

    private fun saveTargets(targets: List<Pair<FileEntry, Path>>) {
        // Nothing is saved unless every requested file can be saved.
        if (targets.isEmpty() || targets.any { (file, _) -> !canSave(file) }) return
        val listing = state.listing ?: return
        val activeSession = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 } ?: run {
            logout()
            return
        }
        val staging = downloadStagingDirectory() ?: run {
            state = state.copy(notice = FileNotice.error("保存用の一時領域が見つかりません。"))
            return
        }
        // Paths are made absolute and normalized before the duplicate check, so "a/../b.txt" and
        // "b.txt" resolve to the same destination.
        val normalized = targets.map { (file, destination) ->
            file to destination.toAbsolutePath().normalize()
        }
        if (normalized.map { (_, destination) -> destination }.toSet().size != normalized.size) {
            // Two targets resolving to the same path would overwrite each other.
            state = state.copy(
                notice = FileNotice.error("同じ保存名が複数あります。名前を確認してください。")
            )
            return
        }
        stopPrefetch()
        resetRequest()
        val expected = generation
        activeDownload = true
        state = state.copy(
            busy = true,
            message = "ファイルを保存しています。",
            notice = FileNotice.progress("0/${normalized.size}件: 取得と内容確認を進めています。")
        )
        job = worker.submit {
            // A mutable holder, so the count updated inside the loop is still readable in the
            // catch block and is passed to onSaveFailed.
            val completed = Ref.IntRef()
            try {
                Files.createDirectories(staging)
                checkStagingRoot(staging)
                val context = listing.context
                // The save stops once a newer request, an interrupt or session expiry supersedes it.
                val stillActive: () -> Boolean = {
                    generation == expected &&
                        !Thread.currentThread().isInterrupted &&
                        activeSession.expiresAt > System.currentTimeMillis() / 1000
                }
                // The journal database sits in the staging root, and use closes it even when a
                // save throws.
                TransferJournal(staging.resolve("transfers.sqlite")).use { journal ->
                    normalized.forEach { (file, destination) ->
                        if (!stillActive()) throw TransferError("保存を取り消しました。")
                        saveDownload(
                            journal = journal,
                            context = context,
                            folder = listing.folder,
                            file = file,
                            stagingRoot = staging,
                            destination = destination,
                            read = { offset, length ->
                                readSourceChunk(this, context, file, activeSession, offset, length)
                            },
                            stillActive = stillActive
                        )
                        completed.element++
                        val done = completed.element
                        publish(expected) {
                            state = state.copy(
                                notice = FileNotice.progress(
                                    "$done/${normalized.size}件を保存しました。"
                                )
                            )
                        }
                    }
                }
                // runCatching keeps a failed reload of pending downloads from replacing the save
                // result; the failure is passed along instead.
                val pendingResult = runCatching { loadPendingDownloads(context) }
                publish(expected) { onDownloadsSaved(this, normalized, pendingResult, completed) }
            } catch (exception: Exception) {
                // The failure path also reloads pending downloads, so the caller gets the current
                // records after a partial save.
                val pendingResult = runCatching { loadPendingDownloads(listing.context) }
                publish(expected) {
                    onSaveFailed(this, exception, normalized, completed, pendingResult)
                }
            }
        }
    }

    /**
     * True only for a listed, uncancelled, top-level record staged in the current staging
     * directory with a destination. Its source id, etag, size, path, context and destination
     * folder must also equal the file and the current listing. A changed etag or size on the
     * remote file makes it false.
     */
    private fun matchesPendingDownload(file: FileEntry, record: TransferRecord): Boolean {
        val staging = downloadStagingDirectory() ?: return false
        return canSave(file) &&
            record in state.pendingDownloads &&
            !record.cancelRequested &&
            record.spec.parentOperationId == null &&
            record.spec.stagingRoot == staging.toString() &&
            record.spec.localDestination != null &&
            record.spec.context == state.listing?.context &&
            record.spec.sourceId == file.fileId &&
            record.spec.sourceVersion == file.etag &&
            record.spec.size == file.size &&
            record.spec.path == file.path &&
            record.spec.destinationParentId == state.listing?.folder?.fileId
    }

    fun canReconcile(file: FileEntry, record: TransferRecord): Boolean =
        record.status == TransferStatus.RECONCILING && matchesPendingDownload(file, record)

    fun canResumeDownload(file: FileEntry, record: TransferRecord): Boolean =
        record.status in setOf(
            TransferStatus.QUEUED,
            TransferStatus.PAUSED,
            TransferStatus.AUTH_REQUIRED,
            TransferStatus.FAILED
        ) && matchesPendingDownload(file, record)

    fun resumeDownload(file: FileEntry, record: TransferRecord) {
        if (canResumeDownload(file, record)) {
            // The `!!` holds because matching required a non-null localDestination; the save
            // reuses that original destination.
            save(file, Path.of(record.spec.localDestination!!))
        }
    }

    fun openPendingFolder(record: TransferRecord) {
        val context = state.scope?.context ?: return
        // Ignored while busy, or when the record is no longer pending or belongs to a different
        // context.
        if (
            state.busy ||
            record !in state.pendingDownloads ||
            record.spec.context != context
        ) return
        // Drops the file name and keeps the folder: ["a","b","f.txt"] becomes ["a","b"].
        val path = record.spec.path.dropLast(1)
        runListing(
            ancestors = knownAncestors(path),
            parentId = record.spec.destinationParentId,
            path = path,
            message = "保存元を開けませんでした。移動や権限の変更がないか職員に確認してください。",
            perform = { token -> openPendingFolderListing(this, context, record, path, token) }
        )
    }

    fun showSharedLink() {
        // Reopening an open dialog does nothing; otherwise the counter bump voids any browser
        // result still in flight.
        if (state.sharedLinkOpen) return
        publicLinkGeneration += 1
        state = state.copy(
            sharedLinkOpen = true,
            sharedLinkNotice = null
        )
    }

    fun dismissSharedLink() {
        // Only a busy link request resets the request and clears busy, so a busy flag held by a
        // transfer is left alone.
        if (state.sharedLinkBusy) resetRequest()
        publicLinkGeneration += 1
        // cancel(true) interrupts the browser thread if it is still running; the counter bump
        // above already discards its result.
        publicLinkJob?.cancel(true)
        publicLinkJob = null
        state = state.copy(
            sharedLinkOpen = false,
            sharedLinkBusy = false,
            busy = if (state.sharedLinkBusy) false else state.busy,
            sharedLinkNotice = null,
            sharedLinkBrowserBusy = false
        )
    }

    fun openPublicSharedLink(url: String) {
        if (!state.sharedLinkOpen || state.sharedLinkBusy || state.sharedLinkBrowserBusy) return
        // A URL that is rejected here never reaches the worker.
        if (!isXdriveSharedLink(url)) {
            state = state.copy(
                sharedLinkNotice = "Xdriveの共有リンクを、そのまま貼り付けてください。"
            )
            return
        }
        // This local shadows the controller's generation field and holds this request's link
        // counter.
        val generation = ++publicLinkGeneration
        state = state.copy(
            sharedLinkNotice = null,
            sharedLinkBrowserBusy = true
        )
        publicLinkJob = browserWorker.submit {
            val message = try {
                // The browser is launched off the EDT.
                sharedLinkBrowser(URI(url))
                "ブラウザーに切り替えて、共有先をご確認ください。"
            } catch (e: Exception) {
                "ブラウザーを開けませんでした。リンクをコピーして、ブラウザーのアドレス欄へ貼り付けてください。"
            }
            // A result that arrives after dismissal or a newer request is ignored.
            SwingUtilities.invokeLater {
                // A dismiss or a newer request bumps the counter, so an earlier request's message
                // is dropped even if the dialog is open again.
                if (generation == publicLinkGeneration && state.sharedLinkOpen) {
                    state = state.copy(
                        sharedLinkBrowserBusy = false,
                        sharedLinkNotice = message
                    )
                }
            }
        }
    }
}
