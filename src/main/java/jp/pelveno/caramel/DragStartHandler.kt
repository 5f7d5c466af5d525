package jp.pelveno.caramel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Drag handle の pointer down の処理。選択済みなら選択全体、未選択ならこの行単独を
 * 移動対象にする。すべて切り取りもコピーもできない場合は対象を空にして通知する。
 * 切り取れない項目が混ざる場合はコピーとして扱い、カーソル位置を計算して
 * ghost の追従を開始する。
 */
internal class DragStartHandler(
    private val selectedIds: Set<String>,
    private val entry: FileEntry,
    private val listing: Listing?,
    private val controller: DesktopController,
    private val rowBounds: SnapshotStateMap<String, Rect>,
    private val dragEntries: MutableState<List<FileEntry>>,
    private val dragCopy: MutableState<Boolean>,
    private val dragPosition: MutableState<Offset?>,
) : (Offset) -> Unit {
    override fun invoke(local: Offset) {
        // A pressed row that is selected drags the whole selection, in listing order; an
        // unselected row drags alone and leaves the selection untouched.
        val sources = if (selectedIds.contains(entry.fileId)) {
            listing?.entries.orEmpty().filter { selectedIds.contains(it.fileId) }
        } else {
            listOf(entry)
        }
        // Allow move or copy drags.
        setDragEntries(
            dragEntries,
            if (sources.all(controller::canCut) || sources.all(controller::canCopy)) {
                sources
            } else {
                // A mix where some entries can only be cut and others only copied fits neither
                // mode, so nothing is dragged.
                emptyList()
            },
        )
        // Copy is forced whenever any dragged entry cannot be cut; an empty drag is never a copy.
        setDragCopy(
            dragCopy,
            getDragEntries(dragEntries).isNotEmpty() && !getDragEntries(dragEntries).all { controller.canCut(it) },
        )
        if (getDragEntries(dragEntries).isEmpty()) controller.reportDragUnavailable()
        // The ghost is placed in the same space as rowBounds by adding the local press point to
        // the row's top-left; it stays null when the drag is empty or the row has no recorded
        // bounds.
        setDragPosition(dragPosition, rowBounds[entry.fileId]?.topLeft?.plus(local).takeIf { getDragEntries(dragEntries).isNotEmpty() })
    }
}
