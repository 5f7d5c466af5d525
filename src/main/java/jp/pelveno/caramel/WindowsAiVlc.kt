/*
 * Reads one window of a video or audio file through libVLC and returns it as an AiFileRead page.
 * inspectVideo grabs four PNG frames from a window of at most 30 seconds. When the file has an
 * audio track, it hands the same start to inspectAudio for a transcript. inspectAudio opens its
 * own libVLC instance and transcodes its window to 16 kHz mono 16-bit raw PCM in decoded.pcm
 * beside the input. It polls until playback ends, then passes that file to the recognizer and
 * builds the page with aiAudioReadPage. Cancellation works through check, which runs before each
 * frame and on each poll tick.
 */
package jp.pelveno.caramel

import com.sun.jna.Pointer
import com.sun.jna.StringArray
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.min
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object WindowsAiVlc {
    fun inspectVideo(
        file: Path,
        name: String,
        args: JsonObject,
        check: () -> Unit,
        recognize: (Path, () -> Unit) -> String = { path, cancel -> WindowsAiWhisper.transcribe(path, cancel) },
    ): AiFileRead = AiVlcCapture(file.toUri().toASCIIString()).use { capture ->
        val duration = capture.duration(check)
        val start = args["startSeconds"]?.jsonPrimitive?.double ?: 0.0
        // A start equal to or past the duration throws IllegalArgumentException, so the last page
        // is always non-empty.
        require(start >= 0 && start < duration)
        // The window is cut at the media end, so duration 50 and start 40 give end 50.
        val end = min(duration, start + 30.0)
        val images = (0 until 4).map { index ->
            val position = start + (end - start) * index / 4
            check()
            AiReferenceImage(
                name = "${name} ${position}秒",
                mime = "image/png",
                bytes = capture.frame(position, check),
            )
        }
        val audio = if (capture.hasAudio()) inspectAudio(file, name, args, check, 30, recognize) else null
        val text = audio?.data?.get("text") ?: JsonPrimitive("音声トラックはありません。")
        // The audio page's next marker takes priority; otherwise the next page starts at end, or
        // JsonNull once the video is finished.
        val next = audio?.data?.get("next") ?: if (end < duration) buildJsonObject { put("startSeconds", end) } else JsonNull
        AiFileRead(
            data = buildJsonObject {
                put("name", name)
                put("method", "video")
                put("startSeconds", start)
                put("throughSeconds", end)
                put("durationSeconds", duration)
                put("text", text)
                put("warning", "指定範囲の4場面と音声です。全フレームを確認した結果ではありません。文字起こしは原音と照合してください。")
                put("next", next)
            },
            images = images,
        )
    }

    fun inspectAudio(
        file: Path,
        name: String,
        args: JsonObject,
        check: () -> Unit,
        windowSeconds: Int = 120,
        recognize: (Path, () -> Unit) -> String = { path, cancel -> WindowsAiWhisper.transcribe(path, cancel) },
    ): AiFileRead {
        val start = args["startSeconds"]?.jsonPrimitive?.double ?: 0.0
        require(start >= 0)
        // The output has a fixed name in the input file's directory.
        val pcm = file.parent.resolve("decoded.pcm")
        val vlc = VlcRuntime.api
        val arguments = arrayOf("--ignore-config", "--quiet", "--no-video", "--no-sout-video")
        // Video output is disabled so only audio is decoded; the outer finally releases this
        // instance on every path.
        val instance = checkNotNull(vlc.libvlc_new(arguments.size, StringArray(arguments)))
        var player: Pointer? = null
        var durationMs = 0L
        try {
            val media = checkNotNull(vlc.libvlc_media_new_location(instance, file.toUri().toASCIIString()))
            try {
                // The path is embedded in a quoted sout chain, so characters that would break it are rejected
                require(pcm.toString().none { it in "'{}\r\n" })
                // The start and stop options keep the transcode to one window of windowSeconds.
                vlc.libvlc_media_add_option(media, ":start-time=${start}")
                vlc.libvlc_media_add_option(media, ":stop-time=${start + windowSeconds}")
                vlc.libvlc_media_add_option(
                    media,
                    ":sout=#transcode{acodec=s16l,channels=1,samplerate=16000}:" +
                        "std{access=file,mux=raw,dst='${pcm.toAbsolutePath()}'}",
                )
                player = checkNotNull(vlc.libvlc_media_player_new_from_media(media))
            } finally {
                // The media is released right after the player is made, because the player keeps
                // its own reference to it.
                vlc.libvlc_media_release(media)
            }
            val opened = player!!
            // play returns 0 on success; any other value throws IllegalStateException before
            // polling starts.
            check(vlc.libvlc_media_player_play(opened) == 0)
            // The transcode must end within 180 seconds of play.
            val deadline = System.nanoTime() + 180_000_000_000L
            while (true) {
                check()
                // The length can read as 0 until the media is parsed, so the last positive value
                // is kept.
                val reported = vlc.libvlc_media_player_get_length(opened)
                if (reported > 0) durationMs = reported
                when (val state = vlc.libvlc_media_player_get_state(opened)) {
                    6 -> break // Ended
                    else -> require(state != 7 && System.nanoTime() < deadline) { "音声の変換が完了しませんでした。" }
                }
                Thread.sleep(25)
            }
            // A start past the real length is caught only here, after transcoding; start 120 on a
            // 100-second file throws.
            require(durationMs > 0 && start < durationMs / 1000.0)
        } finally {
            player?.let {
                vlc.libvlc_media_player_stop(it)
                vlc.libvlc_media_player_release(it)
            }
            vlc.libvlc_release(instance)
        }
        check()
        // At 32,000 bytes per second the 3,872,000-byte cap is 121 seconds, which is one second
        // over the default 120-second window; at least one 16-bit sample is needed.
        require(Files.isRegularFile(pcm) && Files.size(pcm) in 2L..3_872_000L) {
            "音声の変換結果を確認できません。"
        }
        val text = recognize(pcm, check)
        val durationSeconds = durationMs / 1000.0
        // 16 kHz mono 16-bit PCM is 32000 bytes per second
        val end = if (durationSeconds - start <= windowSeconds + 0.1) durationSeconds
        else min(durationSeconds, start + Files.size(pcm) / 32_000.0)
        val offset = args["offset"]?.jsonPrimitive?.int ?: 0
        return aiAudioReadPage(name, text, start, end, durationSeconds, offset)
    }
}
