/*
 * Serves as the body of a row's disposable effect. Each run returns a FilePaneRowBoundsDisposable
 * built from the shared bounds map and this entry, so any cleanup on dispose is up to that object.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

internal class RowDisposeEffect (
    private val rowBounds: SnapshotStateMap<String, Rect>,
    private val entry: FileEntry,
): Function1<DisposableEffectScope, DisposableEffectResult> 
{
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return FilePaneRowBoundsDisposable(rowBounds, entry)
    }
}
