/*
 * Embeds a JavaFX media player in a Swing panel to play a previewed audio or video stream, and
 * reports playback state to Swing through onPlayback. The constructor builds the scene and player
 * on the JavaFX thread, and toggle, seek and close hop onto that thread with Platform.runLater;
 * snapshots are delivered on the Swing thread. A closed flag and a revision counter keep late
 * callbacks and replaced players from publishing. State flags handle replay after the end, seeking
 * after the end, and one startup retry when the clock jumps ahead or the media is reported
 * invalid.
 */
package jp.pelveno.caramel

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import javafx.animation.Animation
import javafx.animation.KeyFrame
import javafx.animation.PauseTransition
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.scene.Scene
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.StackPane
import javafx.scene.media.Media
import javafx.scene.media.MediaException
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.media.VideoTrack
import javafx.util.Duration

import javax.swing.JComponent
import javax.swing.SwingUtilities

import javafx.embed.swing.JFXPanel

import kotlin.math.abs

internal class MediaPreviewPanel(
    private val preview: PreviewResult.MediaFile,
    private val onClose: () -> Unit = {},
    private val onPlayback: (MediaPlayback) -> Unit,
) : JFXPanel(), MediaPreviewSurface {
    // Set only by close and read from both threads; once true, every callback and queued action
    // does nothing.
    private val closed = AtomicBoolean()
    // Incremented on each player release; publishValue drops snapshots queued under an older
    // value.
    private val revision = AtomicInteger()
    private var player: MediaPlayer? = null
    private var finished = false
    private var failure: String? = null
    // System.nanoTime of the last play start, with 0 meaning no baseline; jumped then reports
    // false.
    private var startedAt = 0L
    private var startedFrom = 0.0
    private var lastPosition = 0.0
    // Allows recoverStartup to rebuild the player only once.
    private var retried = false
    private var hasPlayed = false
    private var wantsPlay = false
    // True while a stop-based replay or a seek after the end is in progress; toggle and seek are
    // ignored meanwhile.
    private var resetting = false
    // Target position for a seek requested after the end, applied once the stopped player has
    // paused.
    private var pausedSeek: Double? = null
    private var seekCheck: Timeline? = null
    private var clockCheck: PauseTransition? = null
    private var mediaView: MediaView? = null

    override val component: JComponent
        get() = this

    init {
        // Keeps the JavaFX runtime alive after its last window closes, so later panels can still
        // use it.
        Platform.setImplicitExit(false)
        // The stream may report failures on any thread, so the report is moved to the JavaFX
        // thread and ignored after close.
        preview.stream.onFailure = { message ->
            Platform.runLater {
                if (!closed.get()) fail(message)
            }
        }
        Platform.runLater {
            // close may already have run before this queued setup executes.
            if (closed.get()) return@runLater
            val root = StackPane().apply { style = "-fx-background-color: black;" }
            if (preview.video) {
                mediaView = MediaView().apply {
                    isPreserveRatio = true
                    fitWidthProperty().bind(root.widthProperty())
                    fitHeightProperty().bind(root.heightProperty())
                    setOnError {
                        fail("動画の映像を表示できません。保存して開いてください。")
                    }
                }.also { root.children += it }
            }
            val scene = Scene(root)
            scene.addEventFilter(KeyEvent.KEY_PRESSED) { event ->
                if (event.code == KeyCode.ESCAPE) {
                    // 閉じる処理は Swing スレッドで行う。
                    event.consume()
                    SwingUtilities.invokeLater { onClose() }
                }
            }
            setScene(scene)
            // The player is created only after the scene is set, so mediaView already exists to
            // receive it.
            preparePlayer()
        }
    }

    // Every player callback checks this, so events from a disposed or replaced player are ignored.
    private fun current(candidate: MediaPlayer): Boolean = !closed.get() && player === candidate

    private fun playPlayer(current: MediaPlayer) {
        // Records the baseline that jumped measures elapsed wall time against.
        startedFrom = lastPosition
        startedAt = System.nanoTime()
        current.play()
    }

    // Expected position is the start position plus elapsed wall seconds; starting at 10.0, after 2
    // s the expected value is 12.0, so 13.5 is a jump because it exceeds 13.0.
    private fun jumped(position: Double): Boolean {
        if (startedAt == 0L) return false
        val expected = startedFrom + (System.nanoTime() - startedAt) / 1_000_000_000.0
        return position > expected + 1.0
    }

    private fun publishValue(value: MediaPlayback) {
        // Captured now so a snapshot queued before a player release is discarded when it runs.
        val publishedRevision = revision.get()
        SwingUtilities.invokeLater {
            if (!closed.get() && revision.get() == publishedRevision) onPlayback(value)
        }
    }

    private fun publish() {
        val current = player
        // An unknown, infinite or NaN duration is reported as 0, which also keeps ready false.
        val duration = current?.totalDuration?.toSeconds()
            ?.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
        val position = (when {
            finished -> duration
            current?.status == MediaPlayer.Status.PAUSED -> current.currentTime.toSeconds()
            else -> current?.currentTimeProperty()?.value?.toSeconds() ?: 0.0
        }).coerceAtLeast(0.0)
        // While playing, a position far ahead of the clock is not published at once; a single 250
        // ms check decides whether it was a glitch.
        if (current != null && failure == null &&
            current.status == MediaPlayer.Status.PLAYING && jumped(position)
        ) {
            if (clockCheck == null) clockCheck = PauseTransition(Duration.millis(250.0)).apply {
                setOnFinished {
                    clockCheck = null
                    if (!current(current)) return@setOnFinished
                    // If the jump persists, the player is rebuilt once or playback fails; if it
                    // has settled, a normal publish resumes.
                    if (jumped(current.currentTimeProperty().value.toSeconds())) {
                        if (!recoverStartup()) {
                            fail("この動画・音声を正しく再生できません。保存して開いてください。")
                        }
                    } else publish()
                }
                play()
            }
            // The last good position is republished so the jump is not shown in the meantime.
            publishValue(MediaPlayback(position = lastPosition, duration = duration))
            return
        }
        clockCheck?.stop()
        clockCheck = null
        // Real progress of more than 0.05 s past the start disables the startup retry.
        if (failure == null && startedAt != 0L && position > startedFrom + 0.05) hasPlayed = true
        lastPosition = position
        publishValue(
            MediaPlayback(
                ready = duration > 0.0 && failure == null && !resetting,
                playing = current?.status == MediaPlayer.Status.PLAYING && !finished &&
                    !resetting && failure == null,
                position = position,
                duration = duration,
                error = failure,
            ),
        )
    }

    // Only the first failure is kept; pending seeks and timers are cleared and the player is
    // paused, not disposed.
    private fun fail(message: String) {
        if (!closed.get() && failure == null) {
            failure = message
            wantsPlay = false
            resetting = false
            pausedSeek = null
            seekCheck?.stop()
            seekCheck = null
            clockCheck?.stop()
            clockCheck = null
            player?.pause()
            publish()
        }
    }

    private fun releasePlayer() {
        val previous = player
        // The revision is bumped before disposal so snapshots already queued for the old player
        // are dropped.
        revision.incrementAndGet()
        seekCheck?.stop()
        seekCheck = null
        clockCheck?.stop()
        clockCheck = null
        player = null
        mediaView?.mediaPlayer = null
        previous?.dispose()
    }

    // Rebuilds only before any real progress and only once; the publish in between reports no
    // player, so position and duration are 0.
    private fun recoverStartup(): Boolean {
        if (closed.get() || failure != null || retried || hasPlayed) return false
        retried = true
        resetting = false
        pausedSeek = null
        finished = false
        startedAt = 0L
        releasePlayer()
        publish()
        // The new player is created on a later JavaFX pulse, after the old one has been disposed.
        Platform.runLater { preparePlayer() }
        return true
    }

    // Polls every 50 ms until the reported time is within 0.15 s of the target (30.0 against 29.9
    // passes) and fails after 5 s.
    private fun confirmPausedSeek(current: MediaPlayer, seconds: Double) {
        val requestedAt = System.nanoTime()
        seekCheck = Timeline(
            KeyFrame(Duration.millis(50.0), {
                if (!current(current)) {
                    seekCheck?.stop()
                    seekCheck = null
                    return@KeyFrame
                }
                if (abs(current.currentTime.toSeconds() - seconds) < 0.15) {
                    seekCheck?.stop()
                    seekCheck = null
                    pausedSeek = null
                    resetting = false
                    publish()
                } else if (System.nanoTime() - requestedAt > 5_000_000_000L) {
                    fail("再生位置を変更できません。保存して開いてください。")
                }
            }),
        ).apply { cycleCount = Animation.INDEFINITE; play() }
    }

    private fun decodingFailed(created: MediaPlayer, error: MediaException?) {
        if (!current(created)) return
        // Only an error mentioning ERROR_MEDIA_INVALID gets the one restart; any other decoding
        // error fails.
        val invalid = error?.message?.contains("ERROR_MEDIA_INVALID") == true
        if (invalid && recoverStartup()) return
        fail("この形式・コーデックを再生できません。保存して開いてください。")
    }

    private fun preparePlayer() {
        if (closed.get() || failure != null) return
        try {
            val media = Media(preview.stream.uri.toString())
            val created = MediaPlayer(media)
            // Assigned before the handlers are registered, so their current checks accept this
            // player.
            player = created
            media.setOnError { decodingFailed(created, media.error) }
            created.setOnError { decodingFailed(created, created.error) }
            created.setOnReady {
                if (current(created)) {
                    // 映像トラックの無い動画は再生しない。
                    if (preview.video && media.tracks.none { it is VideoTrack }) {
                        fail("この動画の映像形式には対応していません。保存して開いてください。")
                    } else {
                        // A play requested before the media was ready starts here.
                        if (wantsPlay) playPlayer(created)
                        publish()
                    }
                }
            }
            created.setOnPlaying {
                if (current(created)) {
                    // A replay finishes when playing begins; a seek after the end stays in
                    // resetting until confirmPausedSeek succeeds.
                    if (resetting && pausedSeek == null) resetting = false
                    startedAt = System.nanoTime()
                    publish()
                }
            }
            created.setOnStopped {
                if (current(created) && resetting && failure == null) {
                    finished = false
                    startedAt = 0L
                    // A stop for a seek after the end pauses next, and onPaused then performs the
                    // seek; a stop for replay plays from the start.
                    if (pausedSeek != null) created.pause()
                    publish()
                    if (pausedSeek == null) playPlayer(created)
                }
            }
            created.setOnPaused {
                if (current(created) && resetting && failure == null) {
                    // Ordinary pauses reach here only while resetting; only a pending seek target
                    // triggers a seek.
                    pausedSeek?.let { seconds ->
                        created.seek(Duration.seconds(seconds))
                        confirmPausedSeek(created, seconds)
                    }
                    publish()
                }
            }
            created.setOnEndOfMedia {
                // End of media is ignored during a reset, during a pending jump check, or after a
                // failure.
                if (current(created) && !resetting && clockCheck == null && failure == null) {
                    startedAt = 0L
                    finished = true
                    wantsPlay = false
                    publish()
                }
            }
            created.statusProperty().addListener { _, _, _ -> if (current(created)) publish() }
            created.currentTimeProperty().addListener { _, _, _ -> if (current(created)) publish() }
            mediaView?.mediaPlayer = created
        } catch (e: Exception) {
            fail("この形式・コーデックを再生できません。保存して開いてください。")
        }
    }

    override fun toggle() {
        Platform.runLater {
            // Requests are dropped while failed, resetting or awaiting a jump check.
            if (closed.get() || failure != null || resetting || clockCheck != null) return@runLater
            val player = player ?: return@runLater
            // At the end the player is stopped, and onStopped plays it again from the start.
            if (finished) {
                wantsPlay = true
                resetting = true
                player.stop()
                publish()
                return@runLater
            }
            when (player.status) {
                MediaPlayer.Status.PLAYING -> {
                    wantsPlay = false
                    // Clearing the baseline turns jump detection off while paused.
                    startedAt = 0L
                    player.pause()
                }
                else -> {
                    wantsPlay = true
                    playPlayer(player)
                }
            }
        }
    }

    override fun seek(seconds: Double) {
        Platform.runLater {
            if (closed.get() || failure != null || resetting || clockCheck != null) return@runLater
            val player = player ?: return@runLater
            // Clears the baseline so the new position is not taken for a clock jump.
            startedAt = 0L
            // After the end the player is stopped first, and the seek is applied through onStopped
            // and onPaused.
            if (finished) {
                wantsPlay = false
                pausedSeek = seconds
                resetting = true
                player.stop()
            } else player.seek(Duration.seconds(seconds))
            publish()
        }
    }

    override fun close() {
        // compareAndSet ensures only the first call does the cleanup.
        if (!closed.compareAndSet(false, true)) return
        preview.stream.onFailure = {}
        Platform.runLater {
            releasePlayer()
            mediaView = null
            setScene(null)
        }
    }
}
