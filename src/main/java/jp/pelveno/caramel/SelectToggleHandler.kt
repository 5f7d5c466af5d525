/*
 * Passes each row click to selectFile with the toggle and extend flags and stores the result;
 * order is the row sequence that selectFile works from.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState

/** 行の選択。toggle と extend に応じて選択を更新する。 */
internal class SelectToggleHandler(
    private val order: List<String>,
    private val entry: FileEntry,
    private val selection: MutableState<FileSelection>,
) : (Boolean, Boolean) -> Unit {
    override fun invoke(toggle: Boolean, extend: Boolean) {
        setSelection(selection, selectFile(order, getSelection(selection), entry.fileId, toggle, extend))
    }
}
