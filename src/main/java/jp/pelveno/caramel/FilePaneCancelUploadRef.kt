/*
 * Exposes the controller's cancel() as the pane's upload-cancel callback.
 */
package jp.pelveno.caramel

@Suppress("FunctionName")
internal fun FilePaneCancelUploadRef(receiver: DesktopController): () -> Unit = { receiver.cancel() }
