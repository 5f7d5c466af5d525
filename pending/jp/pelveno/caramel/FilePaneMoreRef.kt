package jp.pelveno.caramel

/**
 * Wraps more as a no-arg callback bound to this controller.
 */
@Suppress("FunctionName")
private fun FilePaneMoreRef(receiver: DesktopController): () -> Unit = { receiver.more() }
