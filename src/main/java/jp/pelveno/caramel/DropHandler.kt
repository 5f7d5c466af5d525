/*
 * Finishes a drag on pointer up. It finds a drop target under the last ghost position, stages the
 * dragged entries through copyEntries, then either pastes directly or stores the target and raises
 * the folder-confirmation flag.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * pointer up で drop target を行、次に breadcrumb から探し、見つかれば貼り付ける。
 * 最後に drag の状態を必ず元に戻す。
 */
internal class DropHandler(
    private val controller: DesktopController,
    private val dragPosition: MutableState<Offset?>,
    private val listing: Listing?,
    private val screenState: ScreenState,
    private val rowBounds: SnapshotStateMap<String, Rect>,
    private val dragEntries: MutableState<List<FileEntry>>,
    private val dragCopy: MutableState<Boolean>,
    private val breadcrumbBounds: SnapshotStateMap<String, Rect>,
    private val pasteDestination: MutableState<FileEntry?>,
    private val confirmFolderPaste: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val position = getDragPosition(dragPosition)
        // Rows are checked before breadcrumbs, which run from parents to the current folder; each
        // candidate must contain the point and pass canDropEntries with the current copy flag, and
        // a null position gives no target.
        val destination = position?.let { point ->
            listing?.entries?.firstOrNull { rowBounds[it.fileId]?.contains(point) == true && controller.canDropEntries(getDragEntries(dragEntries), it, getDragCopy(dragCopy)) }
                ?: (screenState.parents + listOfNotNull(listing?.folder)).firstOrNull { breadcrumbBounds[it.fileId]?.contains(point) == true && controller.canDropEntries(getDragEntries(dragEntries), it, getDragCopy(dragCopy)) }
        }
        if (destination != null && getDragEntries(dragEntries).isNotEmpty()) {
            // Passes the inverted copy flag, so a move and a copy are staged differently.
            controller.copyEntries(getDragEntries(dragEntries), !getDragCopy(dragCopy))
            if (controller.canPasteEntries(destination)) {
                // With confirmation needed, the paste waits for the dialog; if canPasteEntries
                // fails, nothing is pasted, but the entries stay staged.
                if (controller.pasteNeedsFolderConfirmation(destination)) {
                    setPasteDestination(pasteDestination, destination)
                    setConfirmFolderPaste(confirmFolderPaste, true)
                } else {
                    controller.pasteEntries(destination)
                }
            }
        }
        // The reset runs whether or not a target was found.
        setDragPosition(dragPosition, null)
        setDragEntries(dragEntries, emptyList())
        setDragCopy(dragCopy, false)
    }
}
