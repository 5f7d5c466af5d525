/*
 * When its disposable effect ends, removes the entry's recorded row rectangle from the shared
 * bounds map, keyed by the entry's file id.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

internal class FilePaneRowBoundsDisposable(
    private val rowBounds: SnapshotStateMap<String, Rect>,
    private val entry: FileEntry,
) : DisposableEffectResult {
    override fun dispose() {
        rowBounds.remove(entry.fileId)
    }
}
