package jp.pelveno.caramel

/**
 * Private marker exception with no message or state.
 */
private class StaleDownload : IllegalStateException()
