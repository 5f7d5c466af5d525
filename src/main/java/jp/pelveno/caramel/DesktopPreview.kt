/*
 * Shows a file preview in Compose Desktop by branching on the PreviewResult variant. Text goes in
 * a scrollable block of capped height, images are decoded from PNG bytes with Skia, PDFs are shown
 * one page at a time, and HTML documents and media are shown in Swing components embedded through
 * SwingPanel. Each Swing panel is created in a factory, kept in remembered state, and closed from
 * a DisposableEffect when its input changes or leaves composition. A media panel reports playback
 * through a callback into MediaPlayback state, and that state drives the toggle button, the time
 * label and the seek slider.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.jetbrains.skia.Image as SkiaImage

@Composable
fun PreviewContent(preview: PreviewResult, onClose: () -> Unit = {}) {
    // key(preview) throws away all remembered state (page index, panels, playback) when a
    // different preview arrives, so one file's state never carries into the next.
    key(preview) {
        when (preview) {
            is PreviewResult.TextFile -> {
                Text(
                    preview.text,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 230.dp).verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.body2
                )
                if (preview.truncated) {
                    Text("冒頭1 MiBのみ表示しています。", style = MaterialTheme.typography.caption)
                }
            }

            is PreviewResult.ImageFile -> PreviewImage(preview)
            is PreviewResult.PdfFile -> PdfPreviewContent(preview.document)
            is PreviewResult.DocumentFile -> DocumentPreviewContent(preview.html, onClose)
            is PreviewResult.MediaFile -> MediaPreviewContent(preview, onClose)
            is PreviewResult.Unavailable -> Text(preview.message, style = MaterialTheme.typography.caption)
        }
    }
}

@Composable
private fun PreviewImage(preview: PreviewResult.ImageFile) {
    // Decoding is remembered per PNG byte array, so recompositions do not decode again. Any decode
    // failure becomes null instead of an exception and shows the fallback text.
    val bitmap = remember(preview.png) { runCatching { SkiaImage.makeFromEncoded(preview.png).toComposeImageBitmap() }.getOrNull() }
    if (bitmap == null) Text("画像を表示できません。") else Image(
        bitmap,
        preview.caption,
        Modifier.fillMaxWidth().heightIn(max = 230.dp),
        contentScale = ContentScale.Fit
    )
    // The caption is shown even when decoding failed.
    Text(preview.caption, style = MaterialTheme.typography.caption)
}

@Composable
fun PdfPreviewContent(document: PdfPreview) {
    // Zero-based page index, reset to 0 whenever a new document is passed in.
    var page by remember(document) { mutableStateOf(0) }
    // produceState restarts when document or page changes and cancels the render that is still
    // running.
    val rendered by produceState<PreviewResult?>(null, document, page) {
        // Setting null first shows the loading text during the new render, not the previous page's
        // image.
        value = null
        value = try {
            // runInterruptible on the IO dispatcher lets a blocking render be interrupted when the
            // user changes page before it finishes.
            runInterruptible(Dispatchers.IO) { document.render(page) }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so it propagates normally; only other exceptions become an
            // Unavailable message.
            throw cancelled
        } catch (e: Exception) {
            PreviewResult.Unavailable("このPDFページを表示できません。保存して開いてください。")
        }
    }
    // null (still loading) and any other result type fall through to the loading text.
    when (val image = rendered) {
        is PreviewResult.ImageFile -> PreviewImage(image)
        is PreviewResult.Unavailable -> Text(image.message)
        else -> Text("PDFのページを読み込み中です。")
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Disabled on the first page, so page never drops below 0.
        TextButton(
            onClick = { page-- },
            modifier = Modifier.testTag("pdf-previous"),
            enabled = page > 0
        ) { Text("前へ") }
        Text("${page + 1} / ${document.pages}", modifier = Modifier.testTag("pdf-page"))
        // With pages = 3, page 2 shows "3 / 3" and this button is disabled because 2 + 1 < 3 is
        // false. If pages is 0, both buttons are disabled.
        TextButton(
            onClick = { page++ },
            modifier = Modifier.testTag("pdf-next"),
            enabled = page + 1 < document.pages
        ) { Text("次へ") }
    }
}

@Composable
private fun DocumentPreviewContent(html: String, onClose: () -> Unit) {
    var error by remember(html) { mutableStateOf<String?>(null) }
    // The panel is held so the dispose handler can close the same instance the factory built.
    val panel = remember(html) { mutableStateOf<DocumentPreviewPanel?>(null) }
    DisposableEffect(html) { onDispose { panel.value?.close() } }
    // Once the panel reports an error through its callback, the SwingPanel is replaced by the
    // message. The factory is remembered per html and onClose.
    if (error != null) Text(requireNotNull(error)) else SwingPanel(
        factory = remember(html, onClose) {
            { DocumentPreviewPanel(html, onClose) { error = it }.also { panel.value = it } }
        },
        modifier = Modifier.fillMaxWidth().height(230.dp)
    )
}

/**
 * Truncates to whole seconds, clamps negatives to 0 and does not roll minutes into hours, so
 * 3725.9 becomes 3725 and reads "62:05".
 */
private fun mediaTime(seconds: Double): String {
    val total = seconds.toLong().coerceAtLeast(0)
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}

@Composable
private fun MediaPreviewContent(preview: PreviewResult.MediaFile, onClose: () -> Unit) {
    val playback = remember(preview) { mutableStateOf(MediaPlayback()) }
    val panel = remember(preview) { mutableStateOf<MediaPreviewSurface?>(null) }
    val seeking = remember(preview) { mutableStateOf<Float?>(null) }
    val expanded = remember(preview) { mutableStateOf(false) }
    val windowSize = LocalWindowInfo.current.containerSize
    val windowWidth = with(LocalDensity.current) { windowSize.width.toDp() }
    val windowHeight = with(LocalDensity.current) { windowSize.height.toDp() }
    // Inline video height is the window height minus 600dp, clamped to 140–420dp. A 900dp window
    // gives 300dp and a 700dp window gives 140dp.
    val inlineHeight = (windowHeight - 600.dp).coerceIn(140.dp, 420.dp)
    // The panel captures its callbacks once, so they read through this state to reach the latest
    // onClose.
    val currentOnClose by rememberUpdatedState(onClose)
    DisposableEffect(preview) { onDispose { panel.value?.close() } }
    // The same lambda hosts the surface inline and in the dialog. Because the factory reuses
    // panel.value, expanding or collapsing re-hosts the existing component instead of creating a
    // second player.
    val surface: @Composable (Modifier) -> Unit = { modifier ->
        SwingPanel(
            factory = {
                (panel.value ?: (if (preview.video && isWindows()) {
                    // The VLC panel is used only for video on Windows; every other case uses
                    // MediaPreviewPanel. Each playback report replaces the whole playback state.
                    VlcVideoPreviewPanel(preview, { currentOnClose() }, { playback.value = it })
                } else {
                    MediaPreviewPanel(preview, { currentOnClose() }, { playback.value = it })
                }).also { panel.value = it }).component
            },
            modifier = modifier.testTag("media-surface")
        )
    }
    // While playback has an error, only the error text is shown in place of the controls.
    val controls: @Composable () -> Unit = {
        playback.value.error?.let { Text(it, modifier = Modifier.testTag("media-error")) }
            ?: run {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    val ready = playback.value.ready
                    TextButton(
                        onClick = { panel.value?.toggle() },
                        modifier = Modifier.testTag("media-toggle"),
                        enabled = ready
                    ) {
                        Text(if (playback.value.playing) "一時停止" else "再生")
                    }
                    Text("${mediaTime(playback.value.position)} / ${mediaTime(playback.value.duration)}")
                }
                // While dragging, the slider shows the pending seek value; otherwise it shows the
                // position clamped to the duration. The range's upper bound is at least 1 so it is
                // not empty while the duration is still 0. The seek is sent only when the drag
                // finishes, then cleared so the slider follows playback again.
                Slider(
                    value = seeking.value ?: playback.value.position.coerceAtMost(
                        playback.value.duration
                    ).toFloat(),
                    onValueChange = { seeking.value = it },
                    modifier = Modifier.semantics { contentDescription = "再生位置" },
                    enabled = playback.value.ready,
                    valueRange = 0f..maxOf(playback.value.duration, 1.0).toFloat(),
                    onValueChangeFinished = {
                        seeking.value?.let { panel.value?.seek(it.toDouble()) }
                        seeking.value = null
                    }
                )
                if (!playback.value.ready) {
                    Text("再生の準備中です。", style = MaterialTheme.typography.caption)
                }
            }
    }
    if (expanded.value) {
        // The dialog fills the window minus 48dp, with a minimum size of 280 by 240dp.
        Dialog(
            onDismissRequest = { expanded.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Surface(
                modifier = Modifier
                    .size(
                        width = maxOf(windowWidth - 48.dp, 280.dp),
                        height = maxOf(windowHeight - 48.dp, 240.dp)
                    ),
                shape = MaterialTheme.shapes.medium,
                color = LocalCaramelPalette.current.canvas,
                elevation = 16.dp
            ) {
                Column(Modifier.padding(16.dp).testTag("media-expanded")) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "動画プレビュー",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.h6
                        )
                        TextButton(
                            onClick = { expanded.value = false },
                            modifier = Modifier.testTag("media-collapse")
                        ) { Text("縮小") }
                        TextButton(onClick = { currentOnClose() }) { Text("閉じる") }
                    }
                    surface(Modifier.fillMaxWidth().weight(1f))
                    controls()
                }
            }
        }
    } else {
        // Only video gets the expand button.
        if (preview.video) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                TextButton(
                    onClick = { expanded.value = true },
                    modifier = Modifier.testTag("media-expand")
                ) { Text("拡大") }
            }
        }
        // Audio still composes its panel, which drives playback, but at 1dp high it is effectively
        // invisible.
        surface(Modifier.fillMaxWidth().height(if (preview.video) inlineHeight else 1.dp))
        controls()
    }
}
