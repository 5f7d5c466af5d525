/*
 * Plays a media stream through libvlc and shows its frames in a Swing panel, with audio and a
 * MediaPlayback status fed back to the caller. One daemon worker thread builds the player, polls
 * it every 100 ms in tick, and runs queued toggle and seek requests, so the player fields are
 * changed in order. libvlc's video callbacks fill native VlcFrame buffers, copy each finished
 * frame into a shared image under imageLock, and request a repaint. After startup or a restart, a
 * preparing phase keeps audio muted and holds control until a new frame has rendered. close runs
 * teardown once, on the worker, and then shuts the worker down.
 */
package jp.pelveno.caramel

import com.sun.jna.Pointer
import com.sun.jna.StringArray
import com.sun.jna.ptr.IntByReference
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.ActionEvent
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlin.math.min

/**
 * onPlayback receives each new status on the Swing event thread. onClose runs when Escape is
 * pressed while focus is inside this panel.
 */
internal class VlcVideoPreviewPanel(
    private val preview: PreviewResult.MediaFile,
    onClose: () -> Unit = {},
    private val onPlayback: (MediaPlayback) -> Unit
) : JPanel(), MediaPreviewSurface {
    override val component: JComponent get() = this
    // Once set, this flag is never cleared. Callbacks, queued tasks and tick all check it and
    // stop.
    private val closed = AtomicBoolean()
    // Runs a single thread, so tasks that read and write player, failure, preparing and the other
    // plain fields run one after another.
    private val worker = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "caramel-video").apply { isDaemon = true }
    }
    // Keyed by each buffer's native address, so display and cleanup can find the VlcFrame from the
    // opaque pointer that libvlc hands back.
    private val frames = ConcurrentHashMap<Long, VlcFrame>()
    private val frameCount = AtomicLong()
    private val imageLock = Any()
    private var image: BufferedImage? = null

    // Written from libvlc callback threads and the worker, and read during painting.
    @Volatile
    private var aspect = 0.0
    private var api: LibVlc? = null
    private var instance: Pointer? = null
    private var player: Pointer? = null
    private var failure: String? = null
    // Suppresses repeated statuses and supplies the known duration to seek and restart.
    private var lastPublished = MediaPlayback()
    private var preparing = true
    private var prepareStarted = System.nanoTime()
    private var prepareFrame = 0L
    private var pauseRequested = false
    private var pendingSeek = 0L
    private var wantsPlay = false

    // Frames are scaled down to fit 1920x1080 and delivered as RV32 pixels.
    private val format = VlcFormat { opaque, chroma, width, height, pitches, lines ->
        if (closed.get() || width.value !in 1..32768 || height.value !in 1..32768) return@VlcFormat 0
        // Only shrinks, never enlarges. For example, 3840x2160 gives a scale of min(0.5, 0.5) =
        // 0.5 and a 1920x1080 buffer, while 1280x720 stays at scale 1.
        val scale = min(1.0, min(1920.0 / width.value, 1080.0 / height.value))
        val buffer = VlcFrame(
            (width.value * scale).toInt().coerceAtLeast(1),
            (height.value * scale).toInt().coerceAtLeast(1)
        )
        // Registered before libvlc receives the pointer, so the first display or cleanup call can
        // already find it.
        frames[Pointer.nativeValue(buffer.pointer)] = buffer
        opaque.setPointer(0, buffer.pointer)
        chroma.write(0, byteArrayOf('R'.code.toByte(), 'V'.code.toByte(), '3'.code.toByte(), '2'.code.toByte()), 0, 4)
        width.value = buffer.width
        height.value = buffer.height
        pitches.setInt(0, buffer.pitch)
        // The line count is rounded up to a multiple of 32, so 1080 becomes (1080 + 31) / 32 * 32
        // = 1088.
        lines.setInt(0, buffer.height.let { height -> (height + 31) / 32 * 32 })
        // Only the first format sets aspect here. tick later replaces it with the size libvlc
        // reports.
        if (aspect == 0.0) aspect = buffer.width.toDouble() / buffer.height
        1
    }
    // There is a single plane. Plane 0 points at the frame's own native buffer.
    private val lock = VlcLock { opaque, planes -> planes.setPointer(0, opaque); opaque }
    private val display = VlcDisplay { opaque, _ ->
        val frame = frames[Pointer.nativeValue(opaque)] ?: return@VlcDisplay
        if (closed.get()) return@VlcDisplay
        // Native pixels are read into the frame's array before imageLock is taken, so painting
        // waits only for the copy below.
        frame.pointer.read(0, frame.pixels, 0, frame.pixels.size)
        synchronized(imageLock) {
            val output = image?.takeIf { it.width == frame.width && it.height == frame.height }
                ?: BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB).also { image = it }
            val target = (output.raster.dataBuffer as DataBufferInt).data
            // Source rows are pitch/4 ints apart, while the image rows are packed at exactly width
            // ints.
            repeat(frame.height) { y ->
                frame.pixels.copyInto(
                    target,
                    y * frame.width,
                    y * (frame.pitch / 4),
                    y * (frame.pitch / 4) + frame.width
                )
            }
        }
        frameCount.incrementAndGet()
        repaint()
    }
    // Drops the buffer from the map and releases it when libvlc discards the format.
    private val cleanup = VlcCleanup { opaque -> frames.remove(Pointer.nativeValue(opaque))?.close() }

    init {
        background = Color.BLACK
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "close-preview")
        actionMap.put("close-preview", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) = onClose()
        })
        // Routed through execute, so fail runs on the worker and is ignored after close or after
        // an earlier failure.
        preview.stream.onFailure = { message -> execute { fail(message) } }
        worker.execute {
            try {
                val vlc = VlcRuntime.api.also { api = it }
                val engine = checkNotNull(
                    vlc.libvlc_new(
                        5, StringArray(
                            arrayOf(
                                "--ignore-config",
                                "--quiet",
                                "--no-sub-autodetect-file",
                                "--no-video-title-show",
                                "--no-osd"
                            )
                        )
                    )
                ).also { instance = it }
                // If close happened meanwhile, its teardown task is queued behind this one and
                // still releases the instance.
                if (closed.get()) return@execute
                val media = checkNotNull(vlc.libvlc_media_new_location(engine, preview.stream.uri.toASCIIString()))
                // The media is released as soon as the player exists, whether or not creating the
                // player succeeded.
                val current = try {
                    vlc.libvlc_media_add_option(media, ":demux=mp4")
                    vlc.libvlc_media_add_option(media, ":network-caching=300")
                    checkNotNull(vlc.libvlc_media_player_new_from_media(media))
                } finally {
                    vlc.libvlc_media_release(media)
                }
                player = current
                // The callback objects are held in fields, so they stay referenced for as long as
                // the panel lives.
                vlc.libvlc_video_set_callbacks(current, lock, null, display, null)
                vlc.libvlc_video_set_format_callbacks(current, format, cleanup)
                // Audio stays muted until the preparing phase in tick finishes.
                vlc.libvlc_audio_set_mute(current, 1)
                check(vlc.libvlc_media_player_play(current) == 0)
            } catch (e: Exception) {
                fail("動画の再生を準備できません。アプリを更新して開き直してください。")
            } catch (e: LinkageError) {
                fail("動画の再生に必要な部品を読み込めません。アプリを更新してください。")
            }
        }
        // tick returns early until player is set, so ticks that fire before setup are harmless.
        worker.scheduleWithFixedDelay({ if (!closed.get()) tick() }, 0, 100, TimeUnit.MILLISECONDS)
    }

    // runCatching swallows the rejection thrown after the worker has shut down. The check inside
    // runs again when the task starts, because close or fail may have happened in between.
    private fun execute(action: () -> Unit) {
        if (closed.get()) return
        runCatching { worker.execute { if (!closed.get() && failure == null) action() } }
    }

    // Runs on the worker. The closed check is repeated on the event thread so no status arrives
    // after close.
    private fun publish(value: MediaPlayback) {
        if (value == lastPublished) return
        lastPublished = value
        SwingUtilities.invokeLater { if (!closed.get()) onPlayback(value) }
    }

    // Only the first failure is kept and shown. Later ticks and queued actions then do nothing.
    private fun fail(message: String) {
        if (closed.get() || failure != null) return
        failure = message
        player?.let { api?.libvlc_media_player_stop(it) }
        publish(MediaPlayback(false, false, 0.0, 0.0, message))
    }

    private fun tick() {
        if (failure != null) return
        val vlc = api ?: return
        val current = player ?: return
        val state = vlc.libvlc_media_player_get_state(current)
        if (state == 7) {
            fail("この動画を再生できません。保存して対応アプリで開いてください。")
            return
        }
        val width = IntByReference()
        val height = IntByReference()
        // A successful size query for track 0 overrides the aspect taken from the buffer.
        if (vlc.libvlc_video_get_size(current, 0, width, height) == 0 && width.value > 0 && height.value > 0) {
            aspect = width.value.toDouble() / height.value
        }
        if (preparing) {
            // Wait for a fresh frame while playing or paused before handing control back.
            val rendered = frameCount.get() > prepareFrame
            val stable = state in 3..4
            if (!rendered || !stable) {
                // Preparation fails on state 6, or when 20 seconds pass without both a new frame
                // and state 3 or 4.
                if (state == 6 ||
                    System.nanoTime() - prepareStarted > TimeUnit.SECONDS.toNanos(20)
                ) {
                    fail("動画の映像を読み込めません。一覧を更新して開き直してください。")
                }
                return
            }
            // When play was not requested, pause is sent only once and the loop waits for state 4.
            if (!wantsPlay && state != 4) {
                if (!pauseRequested) {
                    vlc.libvlc_media_player_set_pause(current, 1)
                    pauseRequested = true
                }
                if (System.nanoTime() - prepareStarted > TimeUnit.SECONDS.toNanos(20)) {
                    fail("動画の再生を準備できません。開き直してください。")
                }
                return
            }
            // A pendingSeek of 0 needs no seek, because playback already starts at the beginning.
            if (pendingSeek > 0) vlc.libvlc_media_player_set_time(current, pendingSeek)
            vlc.libvlc_audio_set_mute(current, 0)
            preparing = false
        }
        // libvlc reports milliseconds, so 90500 becomes 90.5 seconds. Negative values count as 0.
        val duration = vlc.libvlc_media_player_get_length(current).coerceAtLeast(0) / 1000.0
        // At state 6 the position is pinned to the full duration.
        val position = if (state == 6) duration
        else (vlc.libvlc_media_player_get_time(current).coerceAtLeast(0) / 1000.0).coerceAtMost(duration)
        publish(MediaPlayback(duration > 0, state == 3 && wantsPlay, position, duration))
    }

    // Stops and plays again, returning to the preparing phase. The frame counter snapshot means
    // only a frame that arrives later counts as fresh.
    private fun restart(seconds: Double, play: Boolean) {
        val vlc = requireNotNull(api)
        val current = requireNotNull(player)
        vlc.libvlc_media_player_stop(current)
        wantsPlay = play
        // For example, 12.3456 seconds becomes 12345 ms.
        pendingSeek = (seconds * 1000).toLong()
        prepareFrame = frameCount.get()
        preparing = true
        pauseRequested = false
        prepareStarted = System.nanoTime()
        vlc.libvlc_audio_set_mute(current, 1)
        // Only the duration carries over, so controls see no position or playing state during
        // preparation.
        publish(MediaPlayback(duration = lastPublished.duration))
        if (vlc.libvlc_media_player_play(current) != 0) fail("動画の再生を再開できません。開き直してください。")
    }

    // Ignored while preparing. At state 6 it restarts from 0 and plays.
    override fun toggle() = execute {
        val vlc = api ?: return@execute
        val current = player ?: return@execute
        if (preparing) return@execute
        if (vlc.libvlc_media_player_get_state(current) == 6) restart(0.0, true) else {
            wantsPlay = !wantsPlay
            vlc.libvlc_media_player_set_pause(current, if (wantsPlay) 0 else 1)
        }
        tick()
    }

    override fun seek(seconds: Double) = execute {
        val vlc = api ?: return@execute
        val current = player ?: return@execute
        // NaN and infinite targets are dropped. A target of 125 against a duration of 90 is
        // clamped to 90.
        if (preparing || !seconds.isFinite()) return@execute
        val target = seconds.coerceIn(0.0, lastPublished.duration)
        // At state 6 the player restarts paused at the target.
        if (vlc.libvlc_media_player_get_state(current) == 6) restart(target, false)
        else vlc.libvlc_media_player_set_time(current, (target * 1000).toLong())
        tick()
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        synchronized(imageLock) {
            val current = image ?: return
            // For example, a 800x600 panel with ratio 16/9 gives 600 * 1.78 ≈ 1067, which is more
            // than 800. The image is drawn 800x450 at y = 75.
            val ratio = aspect.takeIf { it > 0 } ?: current.width.toDouble() / current.height
            val targetWidth = min(width.toDouble(), height * ratio).toInt()
            val targetHeight = (targetWidth / ratio).toInt()
            (graphics as Graphics2D).setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR
            )
            graphics.drawImage(
                current,
                (width - targetWidth) / 2,
                (height - targetHeight) / 2,
                targetWidth,
                targetHeight,
                null
            )
        }
    }

    override fun close() {
        // The compareAndSet lets only the first caller run the teardown.
        if (!closed.compareAndSet(false, true)) return
        preview.stream.onFailure = {}
        worker.execute {
            try {
                // The player is stopped and released before the instance that created it.
                player?.let { api?.libvlc_media_player_stop(it); api?.libvlc_media_player_release(it) }
                player = null
                instance?.let { api?.libvlc_release(it) }
                instance = null
                // Frames that libvlc never cleaned up are closed here.
                frames.values.forEach(VlcFrame::close)
                frames.clear()
                synchronized(imageLock) { image = null }
            } finally {
                // Sits in finally so the worker stops even if a release throws. Shutdown also
                // cancels the periodic tick.
                worker.shutdown()
            }
        }
    }
}
