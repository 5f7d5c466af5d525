/*
 * Closes whichever DocumentPreviewPanel the state holds when disposed; a null value is skipped.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class DocumentPreviewDisposableEffect(private val panel: MutableState<DocumentPreviewPanel?>) :
    DisposableEffectResult {
    override fun dispose() {
        panel.value?.close()
    }
}
