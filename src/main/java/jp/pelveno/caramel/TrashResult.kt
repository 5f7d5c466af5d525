/*
 * Pairs a trash entry with its processing status, which defaults to WAITING.
 */
package jp.pelveno.caramel

data class TrashResult(
    val entry: TrashEntry,
    val status: TrashResultStatus = TrashResultStatus.WAITING,
    val reason: String = "",
)
