/*
 * Validates image bytes for the AI feature and extracts data from its JSON and text. Reference
 * images get their MIME type from their leading bytes, and generated images must be PNGs with a
 * readable header and bounded size. Folder capability JSON is reduced to a single writable flag,
 * and free text is reduced to a short list of distinct https URLs.
 */
package jp.pelveno.caramel

import java.net.URI
import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonPrimitive

private val pngSignature = listOf(
    0x89, 0x50, 0x4e, 0x47,
    0x0d, 0x0a, 0x1a, 0x0a,
).map(Int::toByte)

fun aiReferenceImage(name: String, bytes: ByteArray): AiReferenceImage {
    // The lower bound of 12 keeps every read below in range, since the WebP check reads up to byte
    // 11; the upper bound is 16 MiB. Formats are tried as PNG, JPEG, GIF, then WebP, and anything
    // else throws IllegalStateException.
    require(bytes.size in 12..16 * 1024 * 1024)
    val mime = when {
        bytes.take(8) == pngSignature -> "image/png"
        bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte() && bytes[2] == 0xff.toByte() ->
            "image/jpeg"

        String(bytes, 0, 6, Charsets.US_ASCII) in setOf("GIF87a", "GIF89a") -> "image/gif"
        String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"

        else -> error("参照画像はPNG・JPEG・GIF・WebPを指定してください。")
    }
    return AiReferenceImage(name, mime, bytes)
}

/**
 * True only when some capability entry allows create_file and marks it both permitted and
 * supported. A missing capabilities key gives null, so the comparison with true yields false.
 */
fun aiFolderWritable(folder: JsonObject): Boolean = folder["capabilities"]?.jsonArray?.any { item ->
    val capability = item.jsonObject
    capability["operation"] == JsonPrimitive("create_file") &&
            capability["permitted"] == JsonPrimitive(true) &&
            capability["supported"] == JsonPrimitive(true)
} == true

/**
 * Matches stop at whitespace, angle or square brackets and half- or full-width parentheses, and
 * trailing sentence punctuation is trimmed. Strings that fail URI parsing, lack a host or carry
 * user info are dropped. Duplicates keep their first position, and at most 10 are returned.
 */
fun aiSourceUrls(text: String): List<String> = Regex("""https://[^\s<>\[\]（）()]+""")
    .findAll(text)
    .map { it.value.trimEnd('.', ',', '。', '、') }
    .filter { value ->
        runCatching {
            val uri = URI(value)
            uri.scheme == "https" && uri.host != null && uri.userInfo == null
        }.getOrDefault(false)
    }
    .distinct()
    .take(10)
    .toList()

fun checkedAiPng(bytes: ByteArray): ByteArray {
    // 33 bytes is the signature plus a full IHDR chunk (8 + 25), so the reads at offsets 12 to 23
    // are always in range.
    require(bytes.size in 33..16 * 1024 * 1024 && bytes.take(8) == pngSignature) {
        "生成画像が有効なPNGではありません。"
    }
    // ByteBuffer reads big-endian by default, which matches PNG's byte order for width and height.
    val header = ByteBuffer.wrap(bytes)
    val width = header.getInt(16)
    val height = header.getInt(20)
    // The area is computed as Long so it cannot overflow Int. For example, 8000 × 5000 =
    // 40,000,000 passes, but 8000 × 5001 fails.
    require(
        String(bytes, 12, 4, Charsets.US_ASCII) == "IHDR" &&
            width > 0 && height > 0 && width.toLong() * height <= 40_000_000L
    ) { "生成画像の寸法を確認できません。" }
    return bytes
}
