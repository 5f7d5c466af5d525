/*
 * Models every preview outcome as one closed set of variants, each closeable so callers can
 * release resources the same way whatever variant they receive.
 */
package jp.pelveno.caramel

sealed interface PreviewResult : AutoCloseable {
    data class TextFile(val text: String, val truncated: Boolean) : PreviewResult
    data class ImageFile(val png: ByteArray, val caption: String) : PreviewResult
    data class PdfFile(val document: PdfPreview) : PreviewResult {
        override fun close() {
            document.close()
        }
    }
    data class DocumentFile(val html: String) : PreviewResult
    data class MediaFile(
        val stream: MediaPreviewStream,
        val video: Boolean,
    ) : PreviewResult {
        override fun close() {
            stream.close()
        }
    }
    data class Unavailable(val message: String) : PreviewResult
    /**
     * Does nothing by default; only PdfFile and MediaFile override it to close the document or
     * stream they hold.
     */
    override fun close() {}
}
