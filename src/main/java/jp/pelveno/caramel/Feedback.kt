package jp.pelveno.caramel

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Linked map keeps the listed order: inquiry, bug, feature.
 */
val FEEDBACK_CATEGORIES = linkedMapOf(
    "inquiry" to "お問い合わせ",
    "bug" to "不具合の報告",
    "feature" to "機能の希望",
)

// Upper bound for a feedback image body in bytes.
const val FEEDBACK_IMAGE_LIMIT = 500 * 1024

/**
 * Reads [input] fully as a feedback image body and closes it. Enforces the
 * limit while reading rather than after, so an oversized stream is refused
 * without being copied out wholesale first.
 */
fun readFeedbackBytes(input: InputStream): ByteArray = input.use {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = it.read(buffer)
        if (read < 0) break
        // The check runs before each write, so a stream of exactly FEEDBACK_IMAGE_LIMIT bytes
        // passes and one byte more fails.
        require(out.size() + read <= FEEDBACK_IMAGE_LIMIT) {
            "画像は500KB以内にしてください。"
        }
        out.write(buffer, 0, read)
    }
    out.toByteArray()
}

fun feedbackImage(name: String, bytes: ByteArray): FeedbackImage {
    // Names must be 1 to 255 chars with no control characters, including DEL.
    require(name.isNotBlank() && name.length <= 255 && name.all { it.code >= 32 && it != '\u007F' }) {
        "画像の名前を確認してください。"
    }
    // Both ends are inclusive; bodies shorter than 13 bytes are refused before the signature
    // check.
    require(bytes.size in 13..FEEDBACK_IMAGE_LIMIT) {
        "画像は500KB以内にしてください。"
    }
    // The MIME type comes from the same signature check as AI reference images.
    return FeedbackImage(name, aiReferenceImage(name, bytes).mime, bytes)
}
