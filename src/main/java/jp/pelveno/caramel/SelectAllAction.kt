/*
 * Replaces the whole selection with selectAllFiles' result for the given display order, whatever
 * was selected before.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState

internal class SelectAllAction (
    private val order: List<String>,
    private val selectionState: MutableState<FileSelection>,
): Function0<Unit>
{
    override fun invoke() {
        selectionState.value = selectAllFiles(order)
        return
    }
}
