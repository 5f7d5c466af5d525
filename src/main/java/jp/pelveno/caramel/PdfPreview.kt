package jp.pelveno.caramel

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer

// Upper bound on rendered pixels per page at 96 DPI.
private const val MAX_PREVIEW_PIXELS = 20_000_000L

/**
 * Renders one page at a time under a lock; close may run during a render.
 */
class PdfPreview(private var document: PDDocument?) : AutoCloseable {
    val pages = requireNotNull(document).numberOfPages
    private val closed = AtomicBoolean(false)
    private val lock = ReentrantLock()

    fun render(index: Int): PreviewResult.ImageFile {
        lock.lockInterruptibly()
        try {
            check(!closed.get()) { "プレビューを閉じました。" }
            val source = requireNotNull(document)
            require(index in 0 until pages)
            val box = source.getPage(index).cropBox
            // Points are 1/72 inch, so a 612-point wide page is 816 pixels at 96 DPI.
            val widthPixels = (box.width / 72.0 * 96).toLong()
            val heightPixels = (box.height / 72.0 * 96).toLong()
            // Dividing instead of multiplying keeps the size check free of overflow.
            require(widthPixels > 0 && heightPixels > 0 && widthPixels <= MAX_PREVIEW_PIXELS / heightPixels) { "PDFのページが大きすぎます。" }
            val image = PDFRenderer(source).renderImageWithDPI(index, 96f)
            check(!closed.get()) { "プレビューを閉じました。" }
            return PreviewResult.ImageFile(png(image), "PDF ${index + 1}/$pages ページ")
        } finally {
            lock.unlock()
            // A close() that could not take the lock leaves the release to the renderer, which
            // checks only after unlocking, so a close() that comes during this block is not missed.
            if (closed.get()) close()
        }
    }

    private fun release() { val previous = document; document = null; previous?.close() }
    override fun close() {
        closed.set(true)
        // If a render holds the lock, that render's finally block closes the document instead.
        if (lock.tryLock()) try { release() } finally { lock.unlock() }
    }
}
