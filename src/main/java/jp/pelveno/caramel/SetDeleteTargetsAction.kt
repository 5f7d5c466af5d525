/*
 * Stores the given entries as the pending delete targets, replacing the previous list rather than
 * adding to it.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState

internal class SetDeleteTargetsAction (
    private val targetEntries: List<FileEntry>,
    private val deleteTargetsState: MutableState<List<FileEntry>>,
): Function0<Unit> 
{
    override fun invoke() {
        deleteTargetsState.value = targetEntries
        return
    }
}
