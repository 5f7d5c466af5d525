/*
 * Pressing a row leaves an existing selection untouched when the row is already part of it;
 * otherwise selectFile computes the new selection from the current one.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState

/** 既選択なら選択全体を保ち、未選択ならその行だけの選択に置き換える。 */
internal class SelectHandler(
    private val selectedIds: Set<String>,
    private val entry: FileEntry,
    private val order: List<String>,
    private val selection: MutableState<FileSelection>,
) : () -> Unit {
    override fun invoke() {
        // selectedIds is the set captured when the handler was built, not a fresh read of
        // selection.
        if (!selectedIds.contains(entry.fileId)) {
            setSelection(selection, selectFile(order, getSelection(selection), entry.fileId))
        }
    }
}

/**
 * These are the plain read and write accessors that both selection handlers use.
 */
internal fun getSelection(state: MutableState<FileSelection>): FileSelection = state.value
internal fun setSelection(state: MutableState<FileSelection>, value: FileSelection) { state.value = value }
