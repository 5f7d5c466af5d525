/*
 * Exposes the controller's showSharedLink action as a no-argument callback.
 */
package jp.pelveno.caramel

@Suppress("FunctionName")
internal fun FilePaneShowSharedLinkRef(receiver: DesktopController): () -> Unit = { receiver.showSharedLink() }
