/*
 * Builds the composable content for one file row in a lazy list by combining screen-wide shared
 * state with this row's entry. It derives the row's flags (selected, enabled, keyboard-focused,
 * drop target) from that state and wraps its event callbacks in handler objects cached with
 * remember. Most handlers receive the same MutableState holders, such as the drag entries, copy
 * flag, pointer position, selection and focus target, so every row reads and writes one shared
 * drag and selection state. Everything is then passed to FileRow, which renders the row.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing the composable function type lets an instance be passed wherever composable row
 * content is expected, with each instance bound to a single entry.
 */
internal class FileRowContent(
    private val selectedIds: Set<String>,
    private val entry: FileEntry,
    private val state: ScreenState,
    private val focusRequesters: Map<String, FocusRequester>,
    private val dropTarget: FileEntry?,
    private val compact: Boolean,
    private val controller: DesktopController,
    private val rowBounds: SnapshotStateMap<String, Rect>,
    private val externalHoverId: MutableState<String?>,
    private val listing: Listing?,
    private val dragEntries: MutableState<List<FileEntry>>,
    private val dragCopy: MutableState<Boolean>,
    private val dragPosition: MutableState<Offset?>,
    private val breadcrumbBounds: SnapshotStateMap<String, Rect>,
    private val pasteDestination: MutableState<FileEntry?>,
    private val confirmFolderPaste: MutableState<Boolean>,
    private val selection: MutableState<FileSelection>,
    private val order: List<String>,
    private val focusTargetId: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val openFolder: (FileEntry) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Membership test by id, e.g. selectedIds {"a", "b"} with entry "b" gives selected = true.
        val selected = entry.fileId in selectedIds
        // Every row is disabled while authBusy is true.
        val enabled = !state.authBusy
        // Rows without a registered requester get a fresh one that is not stored.
        val requester = focusRequesters[entry.fileId] ?: FocusRequester()
        // Since focusTargetId holds one id, at most one row per id reports keyboard focus.
        val focused = focusTargetId.value == entry.fileId
        // A null dropTarget makes the safe call yield null, which cannot equal a String id, so
        // only the external hover id can mark the row then.
        val isDropTarget = dropTarget?.fileId == entry.fileId || externalHoverId.value == entry.fileId
        // remember rebuilds a handler only when one of its keys changes, so FileRow receives the
        // same instance across recompositions otherwise.
        val rowBoundsListener = remember(rowBounds, entry) { RowBoundsRecorder(rowBounds, entry) }
        val externalHoverListener = remember(externalHoverId, entry) { ExternalHoverAction(entry, externalHoverId) }
        // The keys match the constructor arguments, so any changed input produces a fresh handler
        // instead of one holding stale references.
        val dragRowListener = remember(selectedIds, entry, listing, dragEntries, controller, dragCopy, dragPosition, rowBounds) {
            DragStartHandler(selectedIds, entry, listing, controller, rowBounds, dragEntries, dragCopy, dragPosition)
        }
        val dragMoveHandler = remember(dragCopy, dragEntries, controller, dragPosition, rowBounds, entry) {
            DragMoveHandler(controller, rowBounds, entry, dragEntries, dragCopy, dragPosition)
        }
        // Unlike the other drag handlers, this one is neither keyed on nor given the entry, so the
        // drop logic does not depend on which row it is attached to.
        val dropHandler = remember(dragPosition, listing, rowBounds, controller, dragEntries, dragCopy, state, breadcrumbBounds, pasteDestination, confirmFolderPaste) {
            DropHandler(controller, dragPosition, listing, state, rowBounds, dragEntries, dragCopy, breadcrumbBounds, pasteDestination, confirmFolderPaste)
        }
        // Cancelling needs only the three drag state holders.
        val dragCancelHandler = remember(dragPosition, dragEntries, dragCopy) { DragCancelHandler(dragPosition, dragEntries, dragCopy) }
        // Keyed on order as well as entry, so a reordered list produces a handler that sees the
        // new ordering.
        val selectionHandler = remember(selection, order, entry) { SelectToggleHandler(order, entry, selection) }
        // Keyed on selectedIds so that a right-click press checks the current selection set rather
        // than a stale copy.
        val contextSelectHandler = remember(selectedIds, entry, selection, order) { SelectHandler(selectedIds, entry, order, selection) }
        // Receives the coroutine scope and list state along with the shared selection and focus
        // target.
        val keyboardHandler = remember(order, entry, selection, focusTargetId, coroutineScope, listState) {
            KeyboardHandler(order, entry, coroutineScope, selection, focusTargetId, listState)
        }
        // Gets openFolder only through this action, so the row has no direct access to navigation.
        val openHandler = remember(entry, openFolder) { OpenIfFolderAction(entry, openFolder) }
        val previewHandler = remember(controller, entry) { PreviewAction(controller, entry) }
        val prioritizeHandler = remember(controller, entry) { PrioritizeAction(controller, entry) }
        // All derived flags and cached handlers are passed by name, and the row itself holds none
        // of this state.
        FileRow(
            entry = entry,
            compact = compact,
            selected = selected,
            enabled = enabled,
            controller = controller,
            focusRequester = requester,
            isKeyboardFocused = focused,
            isExternalDropTarget = isDropTarget,
            rowBoundsListener = rowBoundsListener,
            externalHoverListener = externalHoverListener,
            dragRowListener = dragRowListener,
            dragMoveHandler = dragMoveHandler,
            dropHandler = dropHandler,
            dragCancelHandler = dragCancelHandler,
            selectionHandler = selectionHandler,
            contextSelectHandler = contextSelectHandler,
            keyboardHandler = keyboardHandler,
            openHandler = openHandler,
            previewHandler = previewHandler,
            prioritizeHandler = prioritizeHandler,
        )
    }
}
