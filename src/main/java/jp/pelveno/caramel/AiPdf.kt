/*
 * Renders a title and body text into an A4 PDF and returns the bytes. The first font file that
 * exists is loaded, using the first face of a .ttc collection. Any character the font cannot
 * encode becomes '?'. Text is wrapped character by character into (line, size) pairs before any
 * page is drawn, and pages are added as the y position runs out.
 */
package jp.pelveno.caramel

import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.fontbox.ttf.TrueTypeCollection
import org.apache.fontbox.ttf.TrueTypeFont
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

// Fonts with Japanese glyphs, tried in order; without one, Helvetica prints what it can encode.
private val aiPdfFonts = listOf(
    "${System.getenv("WINDIR") ?: "C:\\Windows"}\\Fonts\\YuGothM.ttc",
    "${System.getenv("WINDIR") ?: "C:\\Windows"}\\Fonts\\msgothic.ttc",
    "/usr/share/fonts/opentype/ipafont-gothic/ipag.ttf",
    "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
)

/**
 * A4 pages with the title in 16 pt and the content in 10.5 pt, wrapped to the page width.
 */
fun createAiPdf(title: String, content: String): ByteArray = PDDocument().use { document ->
    val file = aiPdfFonts.map(::File).firstOrNull { it.isFile }
    // The collection is held outside the try so it can be closed in finally, after save. The
    // loaded font is embedded as a subset with the third argument true, and PDFBox reads it when
    // the document is saved.
    var collection: TrueTypeCollection? = null
    try {
        val font: PDFont = when {
            file == null -> PDType1Font(Standard14Fonts.FontName.HELVETICA)
            file.name.endsWith(".ttc") -> {
                collection = TrueTypeCollection(file)
                var first: TrueTypeFont? = null
                // processAllFonts visits every face, but only the first one is kept.
                collection.processAllFonts { if (first == null) first = it }
                PDType0Font.load(document, first ?: error("PDFの書体を読み込めません。"), true)
            }
            else -> PDType0Font.load(document, file)
        }
        // Each character is encoded on its own, and one that throws becomes '?'. This keeps
        // showText from failing on glyphs the chosen font lacks.
        fun printable(text: String) = text.map { char -> runCatching { font.encode(char.toString()); char }.getOrDefault('?') }.joinToString("")
        val margin = 50f
        val width = PDRectangle.A4.width - margin * 2
        val lines = mutableListOf<Pair<String, Float>>()
        fun wrap(text: String, size: Float) = text.lines().map(::printable).forEach { paragraph ->
            var line = ""
            for (char in paragraph) {
                // getStringWidth is in thousandths of an em, so it is divided by 1000 and
                // multiplied by the point size. The usable width is 595.28 − 100 = 495.28 pt.
                // Breaks fall between any two characters, not at word boundaries.
                if (line.isNotEmpty() && font.getStringWidth(line + char) / 1000 * size > width) { lines += line to size; line = "" }
                line += char
            }
            // An empty paragraph still adds an empty line, so blank lines in the source keep their
            // space.
            lines += line to size
        }
        wrap(title, 16f)
        // One empty 10.5 pt line separates the title from the content.
        lines += "" to 10.5f
        wrap(content, 10.5f)
        var stream: PDPageContentStream? = null
        var y = 0f
        for ((line, size) in lines) {
            // A new page starts before the first line, and whenever the next line would fall below
            // the bottom margin. The previous page's stream is closed first.
            if (stream == null || y < margin + size) {
                stream?.close()
                val page = PDPage(PDRectangle.A4).also(document::addPage)
                stream = PDPageContentStream(document, page)
                y = PDRectangle.A4.height - margin
            }
            // Line height is 1.5 × size: 24 pt for the title and 15.75 pt for the content.
            y -= size * 1.5f
            if (line.isNotEmpty()) {
                stream.beginText(); stream.setFont(font, size); stream.newLineAtOffset(margin, y); stream.showText(line); stream.endText()
            }
        }
        stream?.close()
        ByteArrayOutputStream().also(document::save).toByteArray()
    } finally {
        // This runs even when loading or saving throws, so the collection's file is released in
        // every case.
        collection?.close()
    }
}
