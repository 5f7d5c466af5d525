/*
 * Wraps opening one favorite folder on the controller as a callback with no arguments.
 */
package jp.pelveno.caramel

class OpenFavoriteAction(
    val controller: DesktopController,
    val favorite: FavoriteFolder,
) : () -> Unit {
    override fun invoke() {
        controller.openFavorite(favorite)
    }
}
