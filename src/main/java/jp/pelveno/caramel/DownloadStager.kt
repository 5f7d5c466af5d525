/*
 * Stages a download into a .part file inside the staging root, so an interrupted transfer can
 * resume from the journal's recorded offset. The record is first checked against the file and
 * parent, then claimed. The data arrives in chunks of at most 4 MiB, and each chunk is forced to
 * disk before its offset is journaled. When the full size is written, the record is marked
 * verifying. Any failure during transfer stops the record with a status derived from the error and
 * then rethrows it.
 */
package jp.pelveno.caramel

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.io.path.readAttributes
import kotlin.math.min

fun stageDownload(
    journal: TransferJournal,
    operationId: String,
    context: AccessContext,
    parent: FileEntry,
    file: FileEntry,
    api: ApiClient,
    idToken: String,
    current: () -> Boolean,
): Path =
    stageDownload(
        journal,
        operationId,
        context,
        parent,
        file,
        content = { offset, maxBytes -> api.content(context, file, offset, maxBytes, idToken) },
        current,
    )

internal fun stageDownload(
    journal: TransferJournal,
    operationId: String,
    context: AccessContext,
    parent: FileEntry,
    file: FileEntry,
    content: (Long, Int) -> ByteArray,
    current: () -> Boolean,
): Path {
    val record = journal.get(operationId, context)
    val spec = record.spec
    // The file must be a non-folder whose path is the parent folder's path plus one element. The
    // download capability must be both permitted and supported, and current() must hold. Errors
    // thrown here, before the try, record no stop status.
    if (
        record.status != TransferStatus.QUEUED ||
        spec.operationId != operationId ||
        spec.operation != "download" ||
        spec.context != context ||
        spec.sourceId != file.fileId ||
        spec.sourceVersion != file.etag ||
        spec.size != file.size ||
        spec.path != file.path ||
        spec.destinationParentId != parent.fileId ||
        spec.parentOperationId != null ||
        file.path.isEmpty() ||
        file.parentId != parent.fileId ||
        file.path.dropLast(1) != parent.path ||
        !parent.isFolder ||
        file.isFolder ||
        file.capabilities.none {
            it.operation == "download" && it.permitted && it.supported
        } ||
        !current()
    ) {
        throw TransferError("現在の本人・取得対象を確認してください。")
    }
    val part = stagedPartPath(spec)
    val resume =
        record.attempts > 0 &&
            part.exists(LinkOption.NOFOLLOW_LINKS)
    if (record.offset > 0 && !resume) {
        throw TransferError("保存途中のデータが見つかりません。職員にこの表示を伝えてください。")
    }
    if (resume) {
        val attributes = part.readAttributes<BasicFileAttributes>(LinkOption.NOFOLLOW_LINKS)
        // For example, a journaled offset of 4194304 with a part of 5000000 bytes passes this
        // check. A part larger than the remote file does not.
        if (
            !attributes.isRegularFile ||
            attributes.isSymbolicLink ||
            attributes.isOther ||
            record.offset > attributes.size() ||
            attributes.size() > file.size
        ) {
            throw TransferError("保存途中のデータを確認できません。職員にこの表示を伝えてください。")
        }
    }
    journal.claim(
        operationId,
        context,
        TransferResult(parent.fileId, parent.path, "folder", parent.size, parent.etag, false),
    )
    return try {
        FileChannel.open(
            part,
            *(
                if (resume) {
                    // A new download uses CREATE_NEW, so a leftover file at the same path fails
                    // rather than being silently reused.
                    arrayOf<OpenOption>(StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)
                } else {
                    arrayOf<OpenOption>(
                        StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS,
                    )
                }
            ),
        ).use { channel ->
            var offset = record.offset
            if (resume) {
                // Bytes past the journaled offset were never recorded as durable, so they are
                // discarded and fetched again.
                channel.truncate(offset)
                channel.position(offset)
            }
            // An empty file still makes one content request.
            var empty = file.size == 0L
            while (offset < file.size || empty) {
                empty = false
                if (Thread.currentThread().isInterrupted) {
                    throw InterruptedException()
                }
                if (!current()) {
                    throw StaleDownload()
                }
                val requested =
                    if (file.size == 0L) 1 else min(4_194_304L, file.size - offset).toInt()
                val bytes = content(offset, requested)
                val expected = minOf(requested.toLong(), file.size - offset)
                // This second check after the fetch keeps bytes obtained under a stale identity
                // from being written.
                if (!current()) {
                    throw StaleDownload()
                }
                if (bytes.size.toLong() != expected) throw ContractError()
                val buffer = ByteBuffer.wrap(bytes)
                while (buffer.hasRemaining()) channel.write(buffer)
                // Forcing before journal.progress keeps the recorded offset from ever exceeding
                // the data that is on disk.
                channel.force(false)
                offset += bytes.size.toLong()
                journal.progress(operationId, context, offset)
            }
            if (channel.size() != file.size || !current()) throw StaleDownload()
            journal.verifying(operationId, context)
        }
        part
    } catch (error: Exception) {
        // Thread.interrupted clears the flag, which the finally below restores after the journal
        // write.
        val interrupted = Thread.interrupted() || error is InterruptedException
        val status =
            when (error) {
                is StaleDownload -> TransferStatus.AUTH_REQUIRED
                is ApiError ->
                    when (error.code) {
                        "auth_required",
                        "scope_changed",
                        "access_denied",
                        -> TransferStatus.AUTH_REQUIRED
                        "file_unavailable",
                        "file_changed",
                        -> TransferStatus.CONFLICT
                        else -> TransferStatus.PAUSED
                    }
                is IOException,
                is InterruptedException,
                -> TransferStatus.PAUSED
                else -> TransferStatus.FAILED
            }
        // If recording the stop fails, that failure is attached to the original error, which is
        // still the one thrown.
        try {
            journal.stop(operationId, context, status)
        } catch (journalError: Exception) {
            error.addSuppressed(journalError)
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
        throw error
    }
}

internal fun stagedPartPath(spec: TransferSpec): Path {
    if (spec.operation != "download") throw TransferError("取得操作を確認してください。")
    val root = Path(spec.stagingRoot ?: throw TransferError("一時領域を確認してください。"))
    checkStagingRoot(root)
    // The name is 64 hex characters from SHA-256 of the operation id, so one operation always maps
    // to the same part file.
    val name = MessageDigest.getInstance("SHA-256").digest(spec.operationId.toByteArray()).joinToString("") { "%02x".format(it) }
    return root.resolve("$name.part")
}

internal fun checkStagingRoot(root: Path) {
    // The root must be absolute and already normalized, so no ".." component can escape it.
    if (!root.isAbsolute || root != root.normalize()) {
        throw TransferError("一時領域を確認してください。")
    }
    var current = root.root ?: throw TransferError("一時領域を確認してください。")
    // Each prefix from the filesystem root is read without following links. A symbolic link or
    // non-directory anywhere along the path is rejected, and a missing component throws from
    // readAttributes.
    root.forEach { component ->
        current = current.resolve(component)
        val attributes =
            current.readAttributes<BasicFileAttributes>(LinkOption.NOFOLLOW_LINKS)
        if (!attributes.isDirectory || attributes.isSymbolicLink || attributes.isOther) {
            throw TransferError("一時領域にリンクを使用できません。")
        }
    }
}
