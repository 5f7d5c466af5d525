/*
 * Exposes the controller's reloadCurrent action as a no-argument callback.
 */
package jp.pelveno.caramel

@Suppress("FunctionName")
internal fun FilePaneReloadCurrentRef(receiver: DesktopController): () -> Unit = { receiver.reloadCurrent() }
