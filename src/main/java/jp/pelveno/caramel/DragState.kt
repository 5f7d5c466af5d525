/*
 * Each helper only reads or replaces the value of a Compose MutableState, so a write is visible to
 * the very next get call and schedules recomposition of whatever reads that state;
 * DragStartHandler relies on this for its chained set-then-get steps.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Accessors of the screen's drag and paste state holders, shared by the row handlers.
internal fun getDragEntries(state: MutableState<List<FileEntry>>): List<FileEntry> = state.value
internal fun setDragEntries(state: MutableState<List<FileEntry>>, value: List<FileEntry>) { state.value = value }
internal fun getDragCopy(state: MutableState<Boolean>): Boolean = state.value
internal fun setDragCopy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getDragPosition(state: MutableState<Offset?>): Offset? = state.value
internal fun setDragPosition(state: MutableState<Offset?>, value: Offset?) { state.value = value }
internal fun setPasteDestination(state: MutableState<FileEntry?>, value: FileEntry?) { state.value = value }
internal fun setConfirmFolderPaste(state: MutableState<Boolean>, value: Boolean) { state.value = value }
