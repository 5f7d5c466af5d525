/*
 * Exposes the controller's root navigation as a no-argument callback.
 */
package jp.pelveno.caramel

@Suppress("FunctionName")
internal fun FilePaneRootRef(receiver: DesktopController): () -> Unit = { receiver.root() }
