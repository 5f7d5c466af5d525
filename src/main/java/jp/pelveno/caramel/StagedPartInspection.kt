/*
 * Classifies a download's retained part file by its size alone, reading metadata but never the
 * content. The journal record is first checked against the request, then stagedPartPath is stat'ed
 * without following links. A missing path or a non-regular entry short-circuits; otherwise the
 * size is placed relative to the recorded offset and the expected total.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/** Read-only staged-content observation. */
data class StagedPartInspection(
    val record: TransferRecord,
    val part: Path,
    val observedSize: Long?,
    val condition: StagedPartCondition,
)

fun TransferJournal.inspectStagedDownload(
    operationId: String,
    context: AccessContext,
): StagedPartInspection {
    val record = get(operationId, context)
    /**
     * The record must belong to this operation and context, be a download, and have an offset
     * within 0..spec.size.
     */
    if (
        record.spec.operationId != operationId ||
        record.spec.context != context ||
        record.spec.operation != "download" ||
        record.offset !in 0..record.spec.size
    ) {
        throw TransferError("取得依頼と台帳の状態を確認してください。")
    }
    val path = stagedPartPath(record.spec)
    val attributes = try {
        Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    } catch (e: NoSuchFileException) {
        return StagedPartInspection(record, path, null, StagedPartCondition.MISSING)
    }
    if (
        !attributes.isRegularFile ||
        attributes.isSymbolicLink ||
        attributes.isOther
    ) {
        return StagedPartInspection(record, path, null, StagedPartCondition.UNSAFE_ENTRY)
    }
    val observed = attributes.size()
    /**
     * Order matters: with size 100 and offset 40, observed 120 is OVERSIZED, 30
     * LOST_RECORDED_BYTES, 60 UNRECORDED_BYTES, 40 RECORDED_PARTIAL; FULL_LENGTH_UNVERIFIED needs
     * offset and observed both 100.
     */
    val condition = when {
        observed > record.spec.size -> StagedPartCondition.OVERSIZED
        observed < record.offset -> StagedPartCondition.LOST_RECORDED_BYTES
        observed > record.offset -> StagedPartCondition.UNRECORDED_BYTES
        observed < record.spec.size -> StagedPartCondition.RECORDED_PARTIAL
        else -> StagedPartCondition.FULL_LENGTH_UNVERIFIED
    }
    return StagedPartInspection(
        record = record,
        part = path,
        observedSize = observed,
        condition = condition,
    )
}
