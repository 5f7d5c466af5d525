package jp.pelveno.caramel

import java.nio.file.Path

/** Read-only staged-content observation. */
data class StagedPartInspection(
    val record: TransferRecord,
    val part: Path,
    val observedSize: Long?,
    val condition: StagedPartCondition,
)
