/*
 * Transcribes a raw audio file by running a local speech-recognition server from a downloaded
 * runtime and posting the audio to it over loopback HTTP. prepare checks or rebuilds the server
 * files against a hash manifest and fetches the model. transcribe then starts the server on a free
 * port and waits for its health endpoint. It sends the audio in fixed-size WAV chunks and joins
 * each chunk's text, tagged with its start time in seconds. A watcher thread and the final cleanup
 * block stop the server on interruption, error or return.
 */
package jp.pelveno.caramel

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object WindowsAiWhisper {
    private val root: Path get() = windowsAiDataRoot().resolve("audio-runtime")

    /**
     * Returns the server executable and the model path, reusing the unpacked engine only when
     * every file listed in the manifest still hashes to its recorded value.
     */
    private fun prepare(checkCancelled: () -> Unit, runtimeRoot: Path): Pair<Path, Path> {
        val engine = runtimeRoot.resolve("b5454"); val binary = engine.resolve("whisper-server.exe")
        // Locking on the interned path string lets only one thread in this JVM check or rebuild a
        // given engine directory at a time.
        synchronized(engine.toString().intern()) {
            val manifest = engine.resolve("manifest.json")
            // Any failure here counts as invalid, so a missing or unreadable manifest triggers a
            // fresh download. An empty manifest is also invalid, even when the executable exists.
            val valid = runCatching {
                val files = Json.parseToJsonElement(manifest.readText()).jsonObject
                files.isNotEmpty() && binary.isRegularFile() && files.all { (name, hash) ->
                    val file = engine.resolve(name); file.isRegularFile() && aiFileSha(file, checkCancelled) == hash.jsonPrimitive.content
                }
            }.getOrDefault(false)
            if (!valid) {
                val zip = runtimeRoot.resolve("whisper-b5454.zip")
                downloadAiAsset("https://github.com/ggml-org/whisper.cpp/releases/download/b5454/whisper-bin-x64.zip",
                    zip, 8_928_640L, "6ba69e3482d7826214f90a6a9c84ca07782aec1e1d0c6a7c30c994fd5d816ccb", checkCancelled)
                try {
                    engine.createDirectories(); val hashes = linkedMapOf<String, JsonElement>()
                    // Entries are read in archive order. Only the server executable and the
                    // matching DLLs under Release/ are written, flattened into the engine
                    // directory, and hashed as they are written.
                    ZipInputStream(zip.inputStream()).use { entries -> while (true) {
                        checkCancelled(); val entry = entries.nextEntry ?: break
                        if (Regex("Release/(whisper-server\\.exe|whisper\\.dll|ggml[^/]*\\.dll)").matches(entry.name)) {
                            val target = engine.resolve(entry.name.substringAfterLast('/'))
                            target.writeBytes(readAiInput(entries, 33_554_432)); hashes[target.fileName.toString()] = JsonPrimitive(aiFileSha(target, checkCancelled))
                        }
                    } }
                    // The manifest is written only after extraction succeeds, so an interrupted
                    // rebuild leaves no manifest and is retried on the next call. The zip is
                    // deleted either way.
                    require(binary.isRegularFile() && hashes.size >= 3); manifest.writeText(JsonObject(hashes).toString())
                } finally { zip.deleteIfExists() }
            }
        }
        return binary to prepareAiAudioModel(runtimeRoot, checkCancelled)
    }
    /**
     * Expects headerless 16 kHz mono 16-bit PCM, as the WAV header built below declares. Returns
     * one line per chunk that produced non-blank text, or an empty string.
     */
    fun transcribe(pcm: Path, checkCancelled: () -> Unit, runtimeRoot: Path = root): String {
        val (binary, model) = prepare(checkCancelled, runtimeRoot)
        // Binding port 0 on loopback picks a free port, and the socket is closed at once so the
        // server can bind that port number.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The random UUID path is also passed as the server's request path, so its health and
        // inference URLs sit under a path unique to this run.
        val endpoint = "http://127.0.0.1:$port/${UUID.randomUUID()}"
        val command = listOf(
            binary.toString(), "--model", model.toString(), "--host", "127.0.0.1", "--port", port.toString(),
            "--request-path", URL(endpoint).path, "--public", runtimeRoot.resolve("no-public-files").toString(),
            "--language", "auto", "--threads", Runtime.getRuntime().availableProcessors().coerceIn(1, 8).toString(),
            "--no-gpu", "--no-language-probabilities",
        )
        val process = ProcessBuilder(command).directory(binary.parent.toFile())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).apply {
                // Only a minimal set of environment variables is passed to the server process.
                environment().keys.removeIf { it.uppercase() !in setOf("SYSTEMROOT", "WINDIR", "TEMP", "TMP") }
            }.start()
        val mainThread = Thread.currentThread()
        // Kills the server as soon as the calling thread is interrupted.
        val killerDone = AtomicBoolean(); val killer = Thread { while (!killerDone.get()) { if (mainThread.isInterrupted) { process.destroyForcibly(); break }; try { Thread.sleep(50) } catch (e: InterruptedException) { break } } }.apply { isDaemon = true; name = "caramel-whisper-cancel"; start() }
        try {
            // The server has 60 seconds to answer the health check. If it exits earlier, the same
            // error is thrown.
            val deadline = System.nanoTime() + 60_000_000_000L
            while (true) { checkCancelled(); if (!process.isAlive || System.nanoTime() >= deadline) throw IllegalStateException("文字起こしAIを起動できません。")
                // Each probe bypasses any proxy and has 500 ms timeouts. A connection error counts
                // as not ready, and the loop retries every 100 ms.
                if (runCatching { val c = (URL("$endpoint/health").openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply { connectTimeout = 500; readTimeout = 500 }
                    try { c.responseCode == HttpURLConnection.HTTP_OK } finally { c.disconnect() } }.getOrDefault(false)) break; Thread.sleep(100) }
            val output = StringBuilder(); var offset = 0L
            pcm.inputStream().use { input -> while (offset < Files.size(pcm)) {
                // 384,000 bytes is 12 seconds at 32,000 bytes per second, so a 1,000,000-byte file
                // is sent as chunks of 384,000, 384,000 and 232,000 bytes. A short read that
                // returns no bytes fails the require.
                checkCancelled(); val count = minOf(384_000L, Files.size(pcm) - offset).toInt(); val chunk = ByteArray(count); var read = 0
                while (read < count) { val n = input.read(chunk, read, count - read); require(n > 0); read += n }
                // WAV header for 16 kHz mono 16-bit PCM.
                val wav = ByteBuffer.allocate(44 + chunk.size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + chunk.size)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(chunk.size).put(chunk)
                // A fresh boundary is used for each request.
                val boundary = "Caramel" + UUID.randomUUID(); val connection = URL("$endpoint/inference").openConnection(Proxy.NO_PROXY) as HttpURLConnection
                try {
                    // The 90-second read timeout leaves time for the server to finish recognizing
                    // a whole chunk before it replies.
                    connection.connectTimeout = 5_000; connection.readTimeout = 90_000; connection.requestMethod = "POST"; connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    connection.outputStream.use { it.write("--$boundary\r\nContent-Disposition: form-data; name=\"response_format\"\r\n\r\nverbose_json\r\n".toByteArray())
                        it.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\nContent-Type: audio/wav\r\n\r\n".toByteArray())
                        it.write(wav.array()); it.write("\r\n--$boundary--\r\n".toByteArray()) }
                    require(connection.responseCode == HttpURLConnection.HTTP_OK) { "音声を文字に変換できませんでした。" }
                    val body = connection.inputStream.use { String(readAiInput(it, 2_097_152)) }; val result = Json.parseToJsonElement(body).jsonObject
                    // With segments, those whose no_speech_prob is 0.8 or higher are dropped, and
                    // a segment with no such value is kept. Without segments, the top-level text
                    // is used.
                    val text = if (result.containsKey("segments")) result["segments"]!!.jsonArray.filter { (it.jsonObject["no_speech_prob"]?.jsonPrimitive?.doubleOrNull ?: 0.0) < 0.8 }.joinToString(" ") { it.jsonObject["text"]?.jsonPrimitive?.content ?: "" } else result["text"]?.jsonPrimitive?.content ?: ""
                    // The label is the chunk's start in seconds: an offset of 768,000 bytes
                    // divided by 32,000 gives 24.0.
                    if (text.isNotBlank()) output.append("[区間内 ${offset / 32_000.0}秒] ").append(text.trim()).append('\n')
                } finally { connection.disconnect(); chunk.fill(0) }; offset += chunk.size
            } }
            // Cleanup first stops the watcher, then asks the server to exit. It forces the process
            // down after 2 seconds, and also if this thread is interrupted while waiting, in which
            // case the interrupt flag is set again.
            checkCancelled(); return output.toString()
        } finally { killerDone.set(true); killer.interrupt(); process.destroy(); try { if (!process.waitFor(2, TimeUnit.SECONDS)) { process.destroyForcibly(); process.waitFor(3, TimeUnit.SECONDS) } } catch (e: InterruptedException) { process.destroyForcibly(); Thread.currentThread().interrupt() } }
    }
}
