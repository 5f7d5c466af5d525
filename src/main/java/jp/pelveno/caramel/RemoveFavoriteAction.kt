/*
 * Wraps removing one favorite folder from the controller as a callback with no arguments.
 */
package jp.pelveno.caramel

class RemoveFavoriteAction(
    val controller: DesktopController,
    val favorite: FavoriteFolder,
) : () -> Unit {
    override fun invoke() {
        controller.removeFavorite(favorite)
    }
}
