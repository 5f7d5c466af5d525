/*
 * Draws one row of the file listing and passes its keyboard, pointer, drag and drop events to
 * callbacks from the caller, plus the arrow-key handler those rows use. FileRow keeps almost no
 * state of its own. It remembers the modifier keys seen at the last press, and it wraps the drag
 * callbacks with rememberUpdatedState so a gesture that is already running always reaches the
 * latest ones. KeyboardHandler moves the selection and the focus target together, then scrolls the
 * list on the given coroutine scope. The row reports its bounds each time it is placed, so the
 * caller can map pointer positions to rows.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed as isShiftHeld
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** フォルダーとファイルの印。 */
@Composable
fun EntryMark(folder: Boolean) {
    // Folders and files differ only in the icon and its spoken description; both use the palette's
    // caramel tint at 18 dp.
    Icon(
        if (folder) Icons.Outlined.Folder else Icons.Outlined.Description,
        contentDescription = if (folder) "フォルダー" else "ファイル",
        tint = LocalCaramelPalette.current.caramel,
        modifier = Modifier.size(18.dp),
    )
}

/** 上下キーで選択とフォーカスを隣の行へ移し、Shift で範囲を広げる。 */
internal class KeyboardHandler(
    private val order: List<String>,
    private val entry: FileEntry,
    private val coroutineScope: CoroutineScope,
    private val selection: MutableState<FileSelection>,
    private val focusTargetId: MutableState<String?>,
    private val listState: LazyListState,
) : (KeyEvent) -> Boolean {
    /**
     * Returning false hands the event on to other handlers; a handled arrow key returns true even
     * when nothing moves.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events count, so one press moves one row rather than reacting to both the
        // press and the release.
        if (event.type != KeyEventType.KeyDown) return false
        val step = when (event.key) {
            Key.DirectionUp -> -1
            Key.DirectionDown -> 1
            else -> return false
        }
        // The neighbour is found by position in order: for a row at index 3, Down gives 4 and Up
        // gives 2. If entry.fileId is not in order, indexOf yields -1, so Down lands on index 0
        // and Up gives -2.
        val next = order.indexOf(entry.fileId) + step
        // At the first or last row the key is still consumed, so it does not fall through to
        // another handler, but selection, focus and scroll stay as they are.
        if (next !in order.indices) return true
        // extend is true while Shift is held, and selectFile receives it together with the current
        // selection and the target id.
        setSelection(selection, selectFile(order, getSelection(selection), order[next], extend = event.isShiftPressed))
        // Focus moves by storing the target id in shared state; no FocusRequester is touched here,
        // so the row that takes focus is decided by whoever reads focusTargetId.
        focusTargetId.value = order[next]
        // Scrolling suspends, so it is launched on the scope; the key handler returns at once
        // while the list scrolls to index next.
        coroutineScope.launch { ScrollToItemAction(listState, next)() }
        return true
    }
}

/** ファイル一覧の1行。操作はすべて FileRowContent から渡されたハンドラーに任せる。 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalFoundationApi::class)
@Composable
internal fun FileRow(
    entry: FileEntry,
    compact: Boolean,
    selected: Boolean,
    enabled: Boolean,
    controller: DesktopController,
    focusRequester: FocusRequester,
    isKeyboardFocused: Boolean,
    isExternalDropTarget: Boolean,
    rowBoundsListener: (Rect) -> Unit,
    externalHoverListener: (Boolean) -> Unit,
    dragRowListener: (Offset) -> Unit,
    dragMoveHandler: (Offset, Boolean) -> Unit,
    dropHandler: () -> Unit,
    dragCancelHandler: () -> Unit,
    selectionHandler: (Boolean, Boolean) -> Unit,
    contextSelectHandler: () -> Unit,
    keyboardHandler: (KeyEvent) -> Boolean,
    openHandler: () -> Unit,
    previewHandler: () -> Unit,
    prioritizeHandler: () -> Unit,
) {
    val palette = LocalCaramelPalette.current
    // windowInfo supplies the live modifier keys: once to seed pressModifiers at the first
    // composition, and on every drag move to read Ctrl.
    val windowInfo = LocalWindowInfo.current
    // The click lands only after the double-click wait, so the modifiers are taken at the press.
    val pressModifiers = remember { mutableStateOf(windowInfo.keyboardModifiers) }
    // The drag gesture keeps running across recompositions, so it calls the handlers of the
    // current composition, which hold the current selection, listing and state.
    val currentDragStart by rememberUpdatedState(dragRowListener)
    val currentDragMove by rememberUpdatedState(dragMoveHandler)
    val currentDrop by rememberUpdatedState(dropHandler)
    val currentDragCancel by rememberUpdatedState(dragCancelHandler)
    // Modifier order matters here: the row's bounds are measured and the background and border are
    // painted before padding, and padding comes last, so only the content is inset while the
    // clickable and drop area covers the full row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 32.dp else 40.dp)
            .onGloballyPositioned { rowBoundsListener(it.boundsInRoot()) }
            .background(
                when {
                    // A hovering external drop wins over selection, so a selected folder under a
                    // drop still shows pale blue.
                    isExternalDropTarget -> palette.paleBlue
                    selected -> palette.paleCaramel
                    else -> Color.Transparent
                },
            )
            .border(1.dp, if (isKeyboardFocused) palette.caramel else Color.Transparent)
            .focusRequester(focusRequester)
            .focusable(enabled)
            .onKeyEvent(keyboardHandler)
            .onPointerEvent(PointerEventType.Enter) { if (entry.isFolder) prioritizeHandler() }
            .uploadDropTarget(entry.takeIf { it.isFolder }, controller::canUpload, controller::upload, controller::uploadError, externalHoverListener)
            .onPointerEvent(PointerEventType.Press) { pressModifiers.value = it.keyboardModifiers; if (it.buttons.isSecondaryPressed) contextSelectHandler() }
            .pointerInput(entry, enabled) {
                // The block restarts whenever entry or enabled changes; a disabled row returns at
                // once and so detects no drags.
                if (!enabled) return@pointerInput
                // A drag only begins past the touch slop, so a plain click still reaches
                // combinedClickable. Each move passes the pointer position in the row's own
                // coordinates and whether Ctrl is held at that moment.
                detectDragGestures(
                    onDragStart = { currentDragStart(it) },
                    onDragEnd = { currentDrop() },
                    onDragCancel = { currentDragCancel() },
                ) { change, _ -> currentDragMove(change.position, windowInfo.keyboardModifiers.isCtrlPressed) }
            }
            .combinedClickable(
                enabled = enabled,
                onDoubleClick = { if (entry.isFolder) openHandler() else previewHandler() },
            ) {
                // Focus is requested first so the arrow keys then work from the clicked row.
                // Selection uses the modifiers stored at press time: the first argument is true
                // for Ctrl or Meta, the second for Shift.
                focusRequester.requestFocus()
                selectionHandler(
                    pressModifiers.value.isCtrlPressed || pressModifiers.value.isMetaPressed,
                    pressModifiers.value.isShiftHeld,
                )
            }
            .testTag("file-row-${entry.fileId}")
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EntryMark(entry.isFolder)
        // The name takes all the width that is left and ends in an ellipsis on one line, so the
        // fixed-width columns to its right line up from row to row.
        Text(entry.name, Modifier.weight(1f), color = palette.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (!compact) {
            // The type and modified columns appear only in the wider layout; compact rows show
            // just the mark, name and size.
            Text(fileType(entry), Modifier.width(80.dp), color = palette.muted, maxLines = 1, style = MaterialTheme.typography.caption)
            // Keeps the first 16 characters and turns every T into a space; a shorter string is
            // kept whole.
            Text(entry.modifiedAt.take(16).replace('T', ' '), Modifier.width(130.dp), color = palette.muted, maxLines = 1, style = MaterialTheme.typography.caption)
        }
        // Folders leave the size blank but keep its 80 dp width, so the columns still line up.
        Text(if (entry.isFolder) "" else settingsBytes(entry.size), Modifier.width(80.dp), color = palette.muted, maxLines = 1, style = MaterialTheme.typography.caption)
    }
}
