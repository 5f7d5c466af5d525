/*
 * Stores a row's measured bounds in a shared map keyed by the entry's file id, replacing any
 * earlier bounds for that id.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

internal class RowBoundsRecorder (
    private val rowBounds: SnapshotStateMap<String, Rect>,
    private val entry: FileEntry,
):Function1<Rect, Unit>
{
    override fun invoke(bounds: Rect) {
        rowBounds[entry.fileId] = bounds
        return
    }
}
