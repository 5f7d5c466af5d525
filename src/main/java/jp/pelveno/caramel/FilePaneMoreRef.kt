/*
 * Exposes the controller's more action as a no-argument callback.
 */
package jp.pelveno.caramel

@Suppress("FunctionName")
internal fun FilePaneMoreRef(receiver: DesktopController): () -> Unit = { receiver.more() }
