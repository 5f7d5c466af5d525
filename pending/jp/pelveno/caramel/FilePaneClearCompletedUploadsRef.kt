package jp.pelveno.caramel

/**
 * Passes the given id straight to clearCompletedUploads on this controller.
 */
@Suppress("FunctionName")
private fun FilePaneClearCompletedUploadsRef(receiver: DesktopController): (Long) -> Unit =
    { id -> receiver.clearCompletedUploads(id) }
