package jp.pelveno.caramel

data class UploadProgress(val path: String, val totalBytes: Long, val sentBytes: Long = 0, val status: UploadStatus = UploadStatus.WAITING, val reason: String = "") {
    /**
     * A zero-byte item shows 0 until it is COMPLETE, then 1; otherwise the ratio is clamped, so
     * 150 of 100 bytes still gives 1.
     */
    val fraction: Float get() = if (totalBytes == 0L) if (status == UploadStatus.COMPLETE) 1f else 0f
    else (sentBytes.toDouble() / totalBytes).toFloat().coerceIn(0f, 1f)
}
