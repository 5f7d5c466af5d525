/*
 * Stores the latest frame bytes in the preview state, replacing the previous frame.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState

internal fun updateCameraPreview(preview: MutableState<ByteArray?>, bytes: ByteArray) {
    preview.value = bytes
}
