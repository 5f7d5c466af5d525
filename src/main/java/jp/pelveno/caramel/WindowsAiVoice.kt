/*
 * Records the microphone on one daemon worker thread as 16 kHz mono PCM in a temp directory. It
 * then transcribes the recording on the device and reports progress through status and the text
 * through result. start queues a recording. stop ends the read loop and closes the shared line so
 * that a blocked read returns. close also sets cancelled, which silences later callbacks, aborts
 * transcription, and shuts the worker down.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.TargetDataLine

class WindowsAiVoice(
    private val status: (String) -> Unit,
    private val result: (String) -> Unit,
) : AutoCloseable {
    /**
     * stop ends only the current capture, while cancelled is never cleared once close sets it.
     */
    private val stop = AtomicBoolean(false)
    private val cancelled = AtomicBoolean(false)
    /**
     * Kept in a field so stop can close it from the caller's thread and unblock a pending read.
     */
    private var line: TargetDataLine? = null
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "caramel-ai-microphone").apply { isDaemon = true }
    }

    fun start() {
        // A new recording clears the stop of the previous one, so the same object can record again.
        stop.set(false)
        worker.submit {
            val root = windowsAiDataRoot()
            Files.createDirectories(root)
            val directory = Files.createTempDirectory(root, "voice-")
            val pcm = directory.resolve("voice.pcm")
            try {
                // The format is signed 16-bit little-endian samples, 32,000 bytes per second.
                val format = AudioFormat(16000f, 16, 1, true, false)
                val input = AudioSystem.getTargetDataLine(format)
                line = input
                input.open(format)
                input.start()
                status("録音中 · 停止すると文章にします")
                Files.newOutputStream(pcm).use { out ->
                    val buffer = ByteArray(3200)
                    var bytes = 0L
                    // 3,840,000 bytes caps a recording at 120 seconds.
                    while (!stop.get() && bytes < 3_840_000L) {
                        val count = try {
                            input.read(buffer, 0, buffer.size)
                        } catch (exception: Exception) {
                            // Closing the line from stop can make read throw, which counts as end
                            // of input only when a stop was requested.
                            if (stop.get()) -1 else throw exception
                        }
                        if (count <= 0) break
                        out.write(buffer, 0, count)
                        bytes += count
                    }
                }
                input.stop()
                input.close()
                line = null
                // A cancelled recording exits without transcribing, and the finally block still
                // deletes the files.
                if (cancelled.get()) return@submit
                require(Files.size(pcm) > 0L) { "録音された音声がありません。" }
                status("端末内で文章にしています · 初回は認識用データを取得します")
                // The callback throws once close runs or shutdownNow interrupts the worker, which
                // aborts recognition.
                val text = WindowsAiWhisper.transcribe(pcm, checkCancelled = {
                    if (cancelled.get() || Thread.currentThread().isInterrupted) {
                        error("音声入力を中断しました。")
                    }
                })
                if (!cancelled.get()) {
                    if (text.isBlank()) {
                        status("音声を認識できませんでした。マイクと原音を確認してから再試行してください。")
                    } else {
                        result(text)
                    }
                }
            } catch (exception: Exception) {
                // Failures are shown unless cancelled; an exception without a message falls back
                // to a microphone-permission hint.
                if (!cancelled.get()) status(
                    exception.message ?: "マイクを利用できません。Windowsのプライバシー設定を確認してください。",
                )
            } finally {
                line?.close()
                line = null
                // The PCM file and its directory are removed on every path, in that order so the
                // directory is empty.
                Files.deleteIfExists(pcm)
                Files.deleteIfExists(directory)
            }
        }
    }

    fun stop() {
        stop.set(true)
        line?.close()
    }

    override fun close() {
        cancelled.set(true)
        stop()
        // shutdownNow interrupts a running recording or transcription and drops any queued start.
        worker.shutdownNow()
    }
}
