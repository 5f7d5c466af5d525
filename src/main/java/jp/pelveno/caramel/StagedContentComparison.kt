/*
 * Compares a fully staged download's part file, byte for byte, with the current remote content and
 * classifies the result without ever writing to the part file. It first takes the journal record
 * and part condition from inspectStagedDownload. It then requires the record and the remote
 * FileEntry to agree on identity, parent, path, version and size, and the remote entry to permit
 * download. Attribute snapshots are taken before and after the chunked read, and any difference
 * between them downgrades the result to LOCAL_CHANGED. The second overload binds the content
 * reader to ApiClient.content.
 */
package jp.pelveno.caramel

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes

/** Read-only exact-size comparison of the staged download against the current
 *  remote content. It never repairs the staged file. [current] is checked around
 *  every remote read. */
fun compareStagedDownload(
    journal: TransferJournal,
    operationId: String,
    context: AccessContext,
    file: FileEntry,
    content: (offset: Long, maxBytes: Int) -> ByteArray,
    current: () -> Boolean,
): StagedContentCondition {
    // The inspection supplies the record, the part path and the size-based condition that every
    // later check relies on.
    val inspection = journal.inspectStagedDownload(operationId, context)
    val record = inspection.record
    val spec = record.spec
    // The record and the remote entry must still describe the same fully staged,
    // downloadable file.
    if (record.status !in setOf(TransferStatus.VERIFYING, TransferStatus.RECONCILING) ||
        record.cancelRequested ||
        record.offset != spec.size ||
        file.isFolder ||
        file.fileId != spec.sourceId ||
        file.parentId != spec.destinationParentId ||
        file.path != spec.path ||
        file.etag != spec.sourceVersion ||
        file.size != spec.size ||
        file.capabilities.none {
            it.operation == "download" && it.permitted && it.supported
        } ||
        !current()) throw TransferError("現在の本人・取得対象を確認してください。")
    // Only a part whose observed size equals spec.size is compared; missing, partial, oversized or
    // unsafe parts return LOCAL_CHANGED without any remote read.
    if (inspection.condition != StagedPartCondition.FULL_LENGTH_UNVERIFIED) {
        return StagedContentCondition.LOCAL_CHANGED
    }
    // This snapshot is read without following links and is checked against a second snapshot after
    // the read, so a part file replaced or touched meanwhile is detected.
    val before = try { Files.readAttributes(
        inspection.part, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS) }
        catch (e: NoSuchFileException) { return StagedContentCondition.LOCAL_CHANGED }
    if (!before.isRegularFile || before.isSymbolicLink || before.isOther ||
        before.size() != spec.size) return StagedContentCondition.LOCAL_CHANGED
    // The size is checked again because the file can change between the attribute read and the
    // open.
    val result = try { FileChannel.open(inspection.part, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { ch ->
        if (ch.size() != spec.size) return@use StagedContentCondition.LOCAL_CHANGED
        var offset = 0L
        var result = StagedContentCondition.MATCHED_AT_OBSERVATION
        while (true) {
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            else if (!current()) throw TransferError("現在の本人・取得対象を確認してください。")
            // An empty remote object is probed with a one-byte range and must
            // return nothing.
            val len = if (spec.size == 0L) 1 else minOf(4_194_304L, spec.size - offset).toInt()
            val remote = content(offset, len)
            if (!current()) throw TransferError("現在の本人・取得対象を確認してください。")
            // For spec.size 10,000,000 the chunks are 4,194,304, 4,194,304 and 1,611,392 bytes;
            // for size 0, len is 1 but expected is min(1, 0) = 0, so the remote must return an
            // empty array.
            val expected = minOf(len.toLong(), spec.size - offset)
            // A reply of the wrong length is a contract breach by the reader, not a content
            // difference.
            if (remote.size.toLong() != expected) throw ContractError()
            // The local chunk is filled by repeated reads because a single channel read may return
            // fewer bytes than requested.
            val local = ByteArray(remote.size); var n = 0
            while (n < local.size) {
                val r = ch.read(ByteBuffer.wrap(local, n, local.size - n))
                if (r <= 0) {
                    // End-of-file/shrink before the expected range is local drift.
                    result = StagedContentCondition.LOCAL_CHANGED
                    break
                }
                n += r
            }
            if (result == StagedContentCondition.LOCAL_CHANGED) break
            if (!local.contentEquals(remote)) {
                result = StagedContentCondition.CONTENT_MISMATCH
                break
            }
            // With size 0 the loop ends after the single probe, since offset 0 is already at least
            // 0.
            offset += remote.size
            if (offset >= spec.size) break
        }
        // A file whose size changed during the read is never classified by content.
        if (ch.size() != spec.size) StagedContentCondition.LOCAL_CHANGED else result
    } }
        catch (e: NoSuchFileException) { return StagedContentCondition.LOCAL_CHANGED }
    val after = try { Files.readAttributes(
        inspection.part, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS) }
        catch (e: NoSuchFileException) { return StagedContentCondition.LOCAL_CHANGED }
    // Identity is confirmed once more after the last remote read and the final snapshot.
    if (!current()) throw TransferError("現在の本人・取得対象を確認してください。")
    // The journal record must still equal the earlier one by data-class equality, and the spec
    // must still map to the same part path.
    if (!after.isRegularFile || after.isSymbolicLink || after.isOther ||
        before.size() != after.size() || before.fileKey() != after.fileKey() ||
        before.creationTime() != after.creationTime() ||
        before.lastModifiedTime() != after.lastModifiedTime() ||
        journal.get(operationId, context) != record ||
        stagedPartPath(spec) != inspection.part) {
        return StagedContentCondition.LOCAL_CHANGED
    }
    // MATCHED_AT_OBSERVATION only describes the moment of this comparison.
    return result
}

/**
 * The token and context are captured in the reader lambda, so each chunk request uses the same
 * identity.
 */
fun compareStagedDownload(
    journal: TransferJournal,
    operationId: String,
    context: AccessContext,
    file: FileEntry,
    api: ApiClient,
    idToken: String,
    current: () -> Boolean,
): StagedContentCondition = compareStagedDownload(
    journal, operationId, context, file,
    { offset, maxBytes -> api.content(context, file, offset, maxBytes, idToken) },
    current)
