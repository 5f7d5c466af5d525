/*
 * Immutable snapshot of one transfer: its spec, status, offset, attempt count, cancellation flag
 * and nullable result.
 */
package jp.pelveno.caramel

data class TransferRecord(
    val spec: TransferSpec,
    val status: TransferStatus,
    val offset: Long,
    val attempts: Int,
    val cancelRequested: Boolean,
    val result: TransferResult?,
)
