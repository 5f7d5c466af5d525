package jp.pelveno.caramel

/**
 * Wraps cancel as a no-arg callback bound to this controller.
 */
@Suppress("FunctionName")
private fun FilePaneCancelRef(receiver: DesktopController): () -> Unit = { receiver.cancel() }
