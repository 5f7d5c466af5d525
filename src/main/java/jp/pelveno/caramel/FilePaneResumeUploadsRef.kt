/*
 * Exposes the controller's resumeUploads action as a no-argument callback.
 */
package jp.pelveno.caramel

@Suppress("FunctionName")
internal fun FilePaneResumeUploadsRef(receiver: DesktopController): () -> Unit = { receiver.resumeUploads() }
