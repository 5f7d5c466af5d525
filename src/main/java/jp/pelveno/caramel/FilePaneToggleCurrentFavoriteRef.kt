/*
 * Exposes the controller's toggleCurrentFavorite action as a no-argument callback.
 */
package jp.pelveno.caramel

@Suppress("FunctionName")
internal fun FilePaneToggleCurrentFavoriteRef(receiver: DesktopController): () -> Unit =
    { receiver.toggleCurrentFavorite() }
