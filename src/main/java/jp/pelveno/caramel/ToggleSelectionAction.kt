/*
 * Toggles one entry within a selection. If the entry is selected, it is removed and the anchor is
 * kept; otherwise selectFile adds it with the flag true.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState

internal class ToggleSelectionAction (
    private val selectedIds: Set<String>,
    private val entry: FileEntry,
    private val order: List<String>,
    private val selectionState: MutableState<FileSelection>,
): Function0<Unit>
{
    override fun invoke() {
        // Membership is checked against the set captured when the action was built, and removal
        // also starts from that set, not from selectionState.
        if (selectedIds.contains(entry.fileId)) {
            // Deselect the entry but keep the current anchor
            selectionState.value = FileSelection(
                selectedIds - entry.fileId,
                selectionState.value.anchor
            )
            return
        } else {
            selectionState.value = selectFile(
                order,
                selectionState.value,
                entry.fileId,
                true
            )
            return 
        }
    }
}
