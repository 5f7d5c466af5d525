package jp.pelveno.caramel

/**
 * Marker exception with no message or state.
 */
internal class StaleDownload : IllegalStateException()
