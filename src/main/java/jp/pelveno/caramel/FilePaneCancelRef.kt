/*
 * Exposes the controller's cancel action as a no-argument callback.
 */
package jp.pelveno.caramel

@Suppress("FunctionName")
internal fun FilePaneCancelRef(receiver: DesktopController): () -> Unit = { receiver.cancel() }
