/*
 * Sets the selection to selectFile's result for the current selection, the display order and this
 * entry's id with the flag false; ToggleSelectionAction passes true.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState

internal class SelectFileAction (
    private val order: List<String>,
    private val entry: FileEntry,
    private val selectionState: MutableState<FileSelection>,
): Function0<Unit>
{
    override fun invoke() {
        selectionState.value = selectFile(order, selectionState.value, entry.fileId, false)
        return
    }
}
