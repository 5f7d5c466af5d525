package jp.pelveno.caramel

/**
 * Wraps root as a no-arg callback bound to this controller.
 */
@Suppress("FunctionName")
private fun FilePaneRootRef(receiver: DesktopController): () -> Unit = { receiver.root() }
