/*
 * Wraps clearCompletedUploads as a callback that forwards its Long id.
 */
package jp.pelveno.caramel

@Suppress("FunctionName")
internal fun FilePaneClearCompletedUploadsRef(receiver: DesktopController): (Long) -> Unit =
    { id -> receiver.clearCompletedUploads(id) }
