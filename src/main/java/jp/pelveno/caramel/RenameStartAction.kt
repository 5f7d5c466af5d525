/*
 * Starts renaming by marking the entry as the rename target and seeding the edit text with its
 * current name.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState

internal class RenameStartAction (
    private val entry: FileEntry,
    private val renameTargetState: MutableState<FileEntry?>,
    private val editNameState: MutableState<String>,
): Function0<Unit>
{
    override fun invoke() {
        renameTargetState.value = entry
        editNameState.value = entry.name
        return
    }
}
