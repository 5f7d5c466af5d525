/*
 * Holds per-item upload progress, maps failures to a status and a user-facing reason, and renders
 * a tab-separated report with one line per item. While finalizing, an error lacking the five
 * listed codes becomes UNCERTAIN, even a non-ApiError whose code is null. An UploadIntakeError is
 * always FAILED.
 */
package jp.pelveno.caramel

/**
 * Immutable snapshot. reason stays empty unless set, and the report then omits its column.
 */
data class UploadProgress(val path: String, val totalBytes: Long, val sentBytes: Long = 0, val status: UploadStatus = UploadStatus.WAITING, val reason: String = "") {
    /**
     * A zero-byte item shows 0 until COMPLETE, then 1. Otherwise the ratio is clamped, so 150 sent
     * of 100 gives 1.
     */
    val fraction: Float get() = if (totalBytes == 0L) if (status == UploadStatus.COMPLETE) 1f else 0f
    else (sentBytes.toDouble() / totalBytes).toFloat().coerceIn(0f, 1f)
}

/** 完了処理中の失敗のうち、結果が確定しないものを UNCERTAIN とする。 */
fun uploadFailureStatus(finalizing: Boolean, error: Exception): UploadStatus =
    if (finalizing && error !is UploadIntakeError &&
        (error as? ApiError)?.code !in setOf("destination_exists", "insufficient_storage",
            "access_denied", "scope_changed", "invalid_input")
    ) UploadStatus.UNCERTAIN else UploadStatus.FAILED

/** エラーを利用者向けの日本語の理由に変換する。 */
fun uploadFailureReason(error: Exception): String = when ((error as? ApiError)?.code) {
    "destination_exists" -> "同じ名前の項目があります。"
    "insufficient_storage" -> "Xdriveの空き容量が不足しています。"
    "access_denied", "scope_changed" -> "書込み権限が変わりました。"
    "auth_required" -> "ログインの有効期限を確認してください。"
    "timeout", "upstream_failed", "outcome_unknown" -> "Xdriveとの通信・応答を確認できませんでした。"
    "try_later" -> "接続先が混雑しています。"
    else -> if (error is UploadIntakeError) error.message ?: "" else "通信・応答を確認できませんでした。"
}

/** 各項目の状態・パス・送信済みバイト数を1行ずつ並べた報告文を返す。 */
fun uploadReport(progress: List<UploadProgress>): String =
    progress.joinToString("\n") { item ->
        "${item.status.label}\t${item.path}\t${item.sentBytes}/${item.totalBytes} バイト" +
            if (item.reason.isEmpty()) "" else "\t${item.reason}"
    }
