/*
 * Plays a media location through libvlc with video routed into Java-owned buffers and keeps the
 * newest decoded frame as a BufferedImage. The format callback allocates a VlcFrame and registers
 * it in frames by native address. lock hands that address to the decoder, display copies its
 * pixels into latest and bumps received, and cleanup frees it. duration and frame poll the player
 * until a length or a fresh frame appears, checking cancellation each step.
 */
package jp.pelveno.caramel

import com.sun.jna.Pointer
import com.sun.jna.StringArray
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

class AiVlcCapture(location: String, options: List<String> = emptyList()) : AutoCloseable {
    private val api = VlcRuntime.api
    private val instance: Pointer
    private val player: Pointer
    private val frames = ConcurrentHashMap<Long, VlcFrame>()
    private val latest = AtomicReference<BufferedImage?>()
    val received = AtomicLong()
    /**
     * Returning 0 refuses sizes outside 1..32768, otherwise one buffer is set up; for example
     * 1920x1080 gives scale min(1, 0.667, 0.667), so 1280x720, while 640x480 keeps scale 1.
     */
    private val format = VlcFormat { opaque, chroma, width, height, pitches, lines ->
        if (width.value !in 1..32768 || height.value !in 1..32768) return@VlcFormat 0
        // Scale down to fit within 1280x720, never up
        val scale = min(1.0, min(1_280.0 / width.value, 720.0 / height.value))
        val target = VlcFrame((width.value * scale).toInt().coerceAtLeast(1), (height.value * scale).toInt().coerceAtLeast(1))
        frames[Pointer.nativeValue(target.pointer)] = target
        opaque.setPointer(0, target.pointer)
        width.value = target.width; height.value = target.height; pitches.setInt(0, target.pitch)
        // The line count is rounded up to a multiple of 32, so 720 becomes 736.
        lines.setInt(0, ((target.height + 31) / 32) * 32)
        // Requests RV32 chroma, four bytes per pixel, which display reads as one int each.
        chroma.write(0, byteArrayOf('R'.code.toByte(), 'V'.code.toByte(), '3'.code.toByte(), '2'.code.toByte()), 0, 4)
        1
    }
    /**
     * The frame buffer address doubles as the opaque picture handle, which display and cleanup use
     * as the frames key.
     */
    private val lock = VlcLock { opaque, planes -> planes.setPointer(0, opaque); opaque }
    private val display = VlcDisplay { opaque, _ ->
        frames[Pointer.nativeValue(opaque)]?.let { frame ->
            frame.pointer.read(0, frame.pixels, 0, frame.pixels.size)
            val image = BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB)
            val target = image.raster.dataBuffer as DataBufferInt
            // Rows are copied one at a time because pitch, in bytes, can exceed width times four;
            // pitch / 4 is the int stride per row.
            for (y in 0 until frame.height) {
                frame.pixels.copyInto(target.data, y * frame.width, y * (frame.pitch / 4), y * (frame.pitch / 4) + frame.width)
            }
            latest.set(image); received.incrementAndGet()
        }
    }
    private val cleanup = VlcCleanup { opaque -> frames.remove(Pointer.nativeValue(opaque))?.close() }

    init {
        val optionsArray = arrayOf("--ignore-config", "--quiet", "--no-osd", "--no-video-title-show", "--no-sub-autodetect-file")
        instance = checkNotNull(api.libvlc_new(optionsArray.size, StringArray(optionsArray)))
        var created: Pointer? = null
        try {
            val media = checkNotNull(api.libvlc_media_new_location(instance, location))
            try {
                options.forEach { api.libvlc_media_add_option(media, it) }
                player = checkNotNull(api.libvlc_media_player_new_from_media(media)).also { created = it }
            } finally { api.libvlc_media_release(media) }
            // The callbacks are kept in fields so JNA does not collect them while libvlc still
            // calls them.
            api.libvlc_video_set_callbacks(player, lock, null, display, null)
            api.libvlc_video_set_format_callbacks(player, format, cleanup)
            api.libvlc_audio_set_mute(player, 1)
            check(api.libvlc_media_player_play(player) == 0)
        } catch (error: Throwable) {
            // Releasing here covers failures after libvlc_new, and after the player was created,
            // since close() is never reached when the constructor throws.
            created?.let { api.libvlc_media_player_release(it) }
            api.libvlc_release(instance); throw error
        }
    }

    fun hasAudio(): Boolean = api.libvlc_audio_get_track_count(player) > 1

    /**
     * Polls every 25 ms for a positive length for up to ten seconds, giving up early when the
     * player state is 7.
     */
    fun duration(checkCancellation: () -> Unit): Double {
        var deadline = System.nanoTime() + 10_000_000_000L
        while (true) {
            checkCancellation()
            val milliseconds = api.libvlc_media_player_get_length(player)
            if (milliseconds > 0) return milliseconds / 1_000.0
            if (api.libvlc_media_player_get_state(player) == 7 || System.nanoTime() >= deadline) break
            Thread.sleep(25)
        }
        throw IllegalArgumentException("メディアの長さを取得できません。")
    }

    fun frame(seconds: Double?, checkCancellation: () -> Unit): ByteArray {
        val baseline = received.get()
        seconds?.let { api.libvlc_media_player_set_time(player, (it * 1_000).toLong()) }
        api.libvlc_media_player_set_pause(player, 0)
        var deadline = System.nanoTime() + 10_000_000_000L
        // Waits for a frame newer than baseline and, when seeking, for playback time within one
        // second of the target: seconds 5.0 waits until the time reaches 4000 ms.
        while (received.get() <= baseline || seconds != null && api.libvlc_media_player_get_time(player) < seconds * 1_000 - 1_000) {
            checkCancellation()
            if (api.libvlc_media_player_get_state(player) == 7 || System.nanoTime() >= deadline) {
                throw IllegalArgumentException("動画・カメラの実画像を取得できません。")
            }
            Thread.sleep(20)
        }
        checkCancellation()
        // Pauses only after a seek, so calls without seconds leave playback running.
        seconds?.let { api.libvlc_media_player_set_pause(player, 1) }
        return aiPng(checkNotNull(latest.get()))
    }

    override fun close() {
        // The player is stopped and released before the frame buffers are closed, so no callback
        // reads a freed frame.
        api.libvlc_media_player_stop(player)
        api.libvlc_media_player_release(player)
        api.libvlc_release(instance)
        frames.values.forEach { it.close() }; frames.clear(); latest.set(null)
    }
}
