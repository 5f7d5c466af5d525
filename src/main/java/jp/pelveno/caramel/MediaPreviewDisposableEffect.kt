/*
 * Closes whichever MediaPreviewSurface the state holds when disposed; a null value is skipped.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MediaPreviewDisposableEffect(private val panel: MutableState<MediaPreviewSurface?>) :
    DisposableEffectResult {
    override fun dispose() {
        panel.value?.close()
    }
}
