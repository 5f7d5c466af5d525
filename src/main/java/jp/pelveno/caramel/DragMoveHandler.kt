/*
 * Updates the drag state on each pointer move: it chooses copy or move and places the ghost at the
 * row's top-left plus the pointer's local offset.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** 移動できない選択が混ざる場合はコピーに変換し、ghost の追従を続ける。 */
internal class DragMoveHandler(
    private val controller: DesktopController,
    private val rowBounds: SnapshotStateMap<String, Rect>,
    private val entry: FileEntry,
    private val dragEntries: MutableState<List<FileEntry>>,
    private val dragCopy: MutableState<Boolean>,
    private val dragPosition: MutableState<Offset?>,
) : (Offset, Boolean) -> Unit {
    override fun invoke(local: Offset, copy: Boolean) {
        // Copy is forced when the caller asks for it or any dragged entry fails canCut; an empty
        // list makes all() true, so only the flag counts.
        setDragCopy(dragCopy, copy || !getDragEntries(dragEntries).all(controller::canCut))
        // The position is null when the row has no recorded bounds or nothing is being dragged;
        // for example, a top-left of (0,120) plus a local offset of (30,8) gives (30,128).
        setDragPosition(dragPosition, rowBounds[entry.fileId]?.topLeft?.plus(local).takeIf { getDragEntries(dragEntries).isNotEmpty() })
    }
}
