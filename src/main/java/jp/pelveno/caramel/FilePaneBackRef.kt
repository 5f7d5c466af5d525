/*
 * Exposes the controller's back navigation as a no-argument callback.
 */
package jp.pelveno.caramel

@Suppress("FunctionName")
internal fun FilePaneBackRef(receiver: DesktopController): () -> Unit = { receiver.back() }
