package jp.pelveno.caramel

import androidx.compose.runtime.MutableState

internal class ExternalHoverAction (
    private val entry: FileEntry,
    private val externalHoverIdState: MutableState<String?>,
): Function1<Boolean, Unit>
{
    /**
     * Hover on always takes over the shared id, even from another entry.
     */
    override fun invoke(hovered: Boolean) {
        if (hovered) {
            externalHoverIdState.value = entry.fileId
            return
        }
        // Only clear the hover if it still points at this entry
        if (externalHoverIdState.value == entry.fileId) {
            externalHoverIdState.value = null
            return
        }
        return
    }
}
