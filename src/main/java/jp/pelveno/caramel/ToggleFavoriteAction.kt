/*
 * Asks the controller to flip the favorite status of one captured entry.
 */
package jp.pelveno.caramel

internal class ToggleFavoriteAction (
    private val controller: DesktopController,
    private val entry: FileEntry,
): Function0<Unit>
{
    override fun invoke() {
        controller.toggleFavorite(entry)
        return
    }
}
