/*
 * Resets the shared drag state to idle: no ghost position, no dragged entries, and move mode
 * rather than copy.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragCancelHandler(
    private val dragPosition: MutableState<Offset?>,
    private val dragEntries: MutableState<List<FileEntry>>,
    private val dragCopy: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Performs the same reset as DropHandler's final steps, but never tries to paste.
     */
    override fun invoke() {
        setDragPosition(dragPosition, null)
        setDragEntries(dragEntries, emptyList())
        setDragCopy(dragCopy, false)
    }
}
