/*
 * Opens a capture on the device name picked by the selected index, then keeps grabbing frames and
 * publishing their bytes to the preview state on the main dispatcher until the calling scope is
 * cancelled.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runCameraPreview(
    devices: MutableState<List<String>>,
    selected: MutableState<Int>,
    preview: MutableState<ByteArray?>,
) {
    val context = currentCoroutineContext()
    // Indexing devices with selected throws if the index is out of range; use closes the capture
    // however the loop ends, including on cancellation.
    AiVlcCapture(
        "dshow://",
        listOf(
            ":dshow-vdev=${devices.value[selected.value]}",
            ":dshow-adev=none",
            ":live-caching=100",
        ),
    ).use { capture ->
        var first = true
        while (true) {
            // The first frame is grabbed at once; each later one waits 100 ms first.
            if (!first) delay(100)
            first = false
            if (!isActive) break
            // The callback throws if the caller's job is cancelled.
            val bytes = capture.frame(null) { context.ensureActive() }
            withContext(Dispatchers.Main) {
                updateCameraPreview(preview, bytes)
            }
        }
    }
}
