/*
 * Downloads one file end to end while reusing whatever the transfer journal already holds for it.
 * saveDownload gathers the context's pending, uncancelled, top-level records whose staging root,
 * source id, version, size, path and parent all match. A RECONCILING record is finished through
 * reconcileStagedDownload. Otherwise a stopped or newly planned record is staged, then published.
 * Once the download completes, queued copies of the same request that never started are cancelled.
 */
package jp.pelveno.caramel

import java.nio.file.Path
import java.util.UUID

fun saveDownload(
    journal: TransferJournal,
    context: AccessContext,
    parent: FileEntry,
    file: FileEntry,
    stagingRoot: Path,
    destination: Path,
    content: (Long, Int) -> ByteArray,
    current: () -> Boolean,
): Path {
    // A changed etag, size or path on the remote file makes every older record miss this filter,
    // so stale partial data is never continued.
    val pending =
        journal
            .pendingDownloads(context)
            .filter { record ->
                val spec = record.spec
                !record.cancelRequested &&
                    spec.stagingRoot == stagingRoot.toString() &&
                    spec.sourceId == file.fileId &&
                    spec.sourceVersion == file.etag &&
                    spec.size == file.size &&
                    spec.path == file.path &&
                    spec.destinationParentId == parent.fileId &&
                    spec.parentOperationId == null
            }
    val previous = pending.firstOrNull { it.status == TransferStatus.RECONCILING }
    // A reconciling record is tied to the destination it was started with, so a call naming a
    // different destination is refused instead of being checked against the wrong file.
    if (previous != null && previous.spec.localDestination != destination.toString()) {
        throw TransferError(
            "前回の保存先は ${previous.spec.localDestination} です。対象を選び「前回の保存を確認」を押してください。",
        )
    }
    val spec =
        previous?.spec
            ?: run {
                validateNewDownloadDestination(stagingRoot, destination)
                // stageDownload accepts only QUEUED records, so a matching PAUSED, AUTH_REQUIRED
                // or FAILED record for the same destination is passed to journal.retry first. A
                // QUEUED one is reused without that call.
                val stopped =
                    pending.firstOrNull {
                        it.status in
                            setOf(
                                TransferStatus.QUEUED,
                                TransferStatus.PAUSED,
                                TransferStatus.AUTH_REQUIRED,
                                TransferStatus.FAILED,
                            ) &&
                            it.spec.localDestination == destination.toString()
                    }
                if (stopped != null && stopped.status != TransferStatus.QUEUED) {
                    journal.retry(stopped.spec.operationId, context)
                }
                stopped?.spec
                    ?: TransferSpec(
                        UUID.randomUUID().toString(),
                        context,
                        "download",
                        file.path,
                        file.size,
                        sourceId = file.fileId,
                        sourceVersion = file.etag,
                        destinationParentId = parent.fileId,
                        stagingRoot = stagingRoot.toString(),
                        localDestination = destination.toString(),
                    ).also { journal.addPlan(listOf(it), true) }
            }
    val path =
        if (previous != null) {
            reconcileStagedDownload(journal, spec.operationId, context, file, content, current)
        } else {
            stageDownload(journal, spec.operationId, context, parent, file, content, current)
            publishStagedDownload(journal, spec.operationId, context, file, content, current)
        }
    cancelDuplicateDownloadRequests(journal, spec)
    return path
}

internal fun cancelDuplicateDownloadRequests(journal: TransferJournal, completed: TransferSpec) {
    // This runs only after the journal reports the completed operation as COMPLETED. It cancels
    // QUEUED records with zero offset and zero attempts whose spec equals the completed one in
    // every field except operationId. Records that made any progress are left alone.
    if (journal.get(completed.operationId, completed.context).status !=
            TransferStatus.COMPLETED
    ) {
        throw TransferError("保存の完了を確認してください。")
    }
    journal
        .pendingDownloads(completed.context)
        .filter { record ->
            record.status == TransferStatus.QUEUED &&
                record.offset == 0L &&
                record.attempts == 0 &&
                record.spec.copy(operationId = completed.operationId) == completed
        }
        .forEach { record ->
            journal.stop(
                record.spec.operationId,
                completed.context,
                TransferStatus.CANCELLED,
            )
        }
}
