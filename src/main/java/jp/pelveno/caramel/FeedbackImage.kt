/*
 * Carries a feedback image's name, detected MIME type and raw bytes.
 */
package jp.pelveno.caramel

data class FeedbackImage(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
)
