package jp.pelveno.caramel

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

fun aiImageThumbnail(bytes: ByteArray): ImageBitmap = Image.makeFromEncoded(bytes).toComposeImageBitmap()

// One PNG frame from the chosen DirectShow camera, with the options runCameraPreview uses.
internal fun captureWindowsAiPreview(devices: List<String>, selected: Int): ByteArray =
    AiVlcCapture("dshow://", listOf(":dshow-vdev=${devices[selected]}", ":dshow-adev=none", ":live-caching=100"))
        .use { it.frame(null) {} }
