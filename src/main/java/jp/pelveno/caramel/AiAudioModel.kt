/*
 * Makes sure a model file with a fixed size and SHA-256 exists under a root folder, and fetches it
 * again when it does not. prepareAiAudioModel checks the existing file and otherwise calls
 * downloadAiAsset. downloadAiAsset streams into a temporary file, verifies it with aiFileSha, and
 * only then moves it over the target. The check callback runs between chunks, so a caller can
 * abort a long hash or download by throwing from it.
 */
package jp.pelveno.caramel

import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

@Suppress("MagicNumber")
fun aiFileSha(path: Path, check: () -> Unit = {}): String {
    val hash = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(path).use { input ->
        val chunk = ByteArray(65536)
        while (true) {
            check()
            val read = input.read(chunk)
            if (read < 0) break
            hash.update(chunk, 0, read)
        }
    }
    // Each byte becomes two lowercase hex characters, so the 32-byte digest yields the
    // 64-character form the constants use.
    return hash.digest().joinToString("") { "%02x".format(it) }
}

@Suppress("MagicNumber")
fun downloadAiAsset(url: String, target: Path, size: Long, sha: String, check: () -> Unit, progress: (Long, Long) -> Unit = { _, _ -> }) {
    Files.createDirectories(target.parent)
    val temporary = Files.createTempFile(target.parent, "download-", ".partial")
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.instanceFollowRedirects = true
        require(connection.responseCode == HttpURLConnection.HTTP_OK) { "文字起こしAIを取得できません。接続を確認してください。" }
        var written = 0L
        connection.inputStream.use { input ->
            Files.newOutputStream(temporary).use { output ->
                val chunk = ByteArray(65536)
                while (true) {
                    check()
                    val read = input.read(chunk)
                    if (read < 0) break
                    written += read
                    // Fails as soon as the stream passes the expected size, before the extra bytes
                    // are written to disk.
                    require(written <= size)
                    output.write(chunk, 0, read)
                    progress(written, size)
                }
            }
        }
        // Both the byte count and the hash must match; otherwise require throws and the finally
        // block deletes the partial file.
        require(written == size && aiFileSha(temporary, check) == sha) { "文字起こしAIの完全性を確認できません。" }
        check()
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
    } finally {
        connection.disconnect()
        Files.deleteIfExists(temporary)
    }
}

@Suppress("MagicNumber")
fun prepareAiAudioModel(root: Path, check: () -> Unit, progress: (Long, Long) -> Unit = { _, _ -> }): Path {
    val model = root.resolve("ggml-small-q5_1.bin")
    // Locks on the interned absolute path string, so calls for the same file in this JVM verify or
    // download one at a time.
    synchronized(model.toAbsolutePath().toString().intern()) {
        val ready = Files.isRegularFile(model) && Files.size(model) == AI_AUDIO_MODEL_BYTES && aiFileSha(model, check) == AI_AUDIO_MODEL_SHA
        if (!ready) downloadAiAsset(AI_AUDIO_MODEL_URL, model, AI_AUDIO_MODEL_BYTES, AI_AUDIO_MODEL_SHA, check, progress)
        return model
    }
}

const val AI_AUDIO_MODEL_URL =
    "https://huggingface.co/ggerganov/whisper.cpp/resolve/5359861c739e955e79d9a303bcbc70fb988958b1/ggml-small-q5_1.bin"
const val AI_AUDIO_MODEL_BYTES = 190_085_487L
const val AI_AUDIO_MODEL_SHA = "ae85e4a935d7a567bd102fe55afc16bb595bdb618e11b2fc7591bc08120411bb"
