/*
 * Turns an uploaded source into an AiFileRead, which pairs JSON metadata with PNG reference
 * images. inspect opens the file through withAiSourceFile under a transient root and picks a
 * branch by extension or MIME type. PDFs give rendered images and extracted text for up to two
 * pages, plus a pointer to the next page. Still images are decoded with subsampling, while video
 * and audio go to WindowsAiVlc along with the same check callback. Both image paths end in aiPng,
 * which caps the size and encodes the PNG.
 */
package jp.pelveno.caramel

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper

class WindowsAiMedia(private val root: Path = windowsAiDataRoot().resolve("transient")) {
  fun inspect(source: AiFileSource, arguments: JsonObject, check: () -> Unit): AiFileRead = withAiSourceFile(source, root, check) { file ->
    val extension = source.name.substringAfterLast('.').lowercase()
    when {
      extension == "pdf" || source.mime == "application/pdf" -> Loader.loadPDF(file.toFile()).use { document ->
        val page = arguments["page"]?.jsonPrimitive?.int ?: 1
        require(page in 1..document.numberOfPages) { "PDFのページを確認してください。" }
        val images = mutableListOf<AiReferenceImage>(); val text = StringBuilder()
        val renderer = PDFRenderer(document)
        // Renders the requested page and the one after it
        val last = minOf(document.numberOfPages, page + 1)
        for (index in page..last) {
          check()
          val bounds = document.getPage(index - 1).cropBox
          require(bounds.width > 0f && bounds.height > 0f && bounds.width * bounds.height < 40_000_000f)
          // The crop box is in points (1/72 inch), so 115,200 / longer side makes that side about
          // 1600 pixels; an A4 page of 842 points gives about 136.8, which is capped to 110 dpi,
          // or about 1286 pixels.
          val dpi = minOf(110f, 115_200f / maxOf(bounds.width, bounds.height))
          images += AiReferenceImage("${source.name} $index ページ", "image/png", renderer.renderImageWithDPI(index - 1, dpi).let { image -> try { aiPng(image) } finally { image.flush() } })
          text.append("\n[").append(index).append(" ページ]\n")
          // Each page's extracted text is cut to 12,000 characters.
          text.append(PDFTextStripper().apply { startPage = index; endPage = index }.getText(document).take(12_000))
        }
        // next holds the page after throughPage, for example page 3 of 10 gives throughPage 4 and
        // next 5, and is JsonNull once the last page is included.
        AiFileRead(buildJsonObject { put("name", source.name); put("method", "pages"); put("page", page); put("throughPage", last); put("totalPages", document.numberOfPages); put("text", text.toString()); if (last < document.numberOfPages) put("next", buildJsonObject { put("page", last + 1) }) else put("next", JsonNull) }, images)
      }
      extension in setOf("png", "jpg", "jpeg", "gif", "webp", "bmp") || source.mime.startsWith("image/") -> ImageIO.createImageInputStream(file.toFile()).use { input ->
        val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: error("画像形式を読み取れません。")
        try {
          reader.setInput(input)
          // Dimensions come from the image header, so oversized images are rejected before any
          // pixels are decoded.
          val width = reader.getWidth(0); val height = reader.getHeight(0); require(width > 0 && height > 0 && width.toLong() * height <= 40_000_000L)
          // Subsample while decoding so the longer side lands near 1600 pixels
          val sample = maxOf(1, (maxOf(width, height) + 1599) / 1600)
          val param = reader.defaultReadParam.apply { setSourceSubsampling(sample, sample, 0, 0) }
          val image = reader.read(0, param)
          // The reported width and height are the original header values, not the subsampled ones.
          try { AiFileRead(buildJsonObject { put("name", source.name); put("method", "image"); put("width", width); put("height", height); put("next", JsonNull) }, listOf(AiReferenceImage(source.name, "image/png", aiPng(image)))) } finally { image.flush() }
        } finally { reader.dispose() }
      }
      extension in setOf("mp4", "m4v", "mov", "webm", "mkv", "avi") || source.mime.startsWith("video/") -> WindowsAiVlc.inspectVideo(file, source.name, arguments, check)
      extension in setOf("wav", "mp3", "m4a", "aac", "ogg", "flac", "opus") || source.mime.startsWith("audio/") -> WindowsAiVlc.inspectAudio(file, source.name, arguments, check)
      else -> error("この資料形式の内容は読み取れません。未読です。")
    }
  }
}

/**
 * Encodes an image as PNG bytes no larger than 1600 pixels on the longer side; for example
 * 3200×1000 scales by 0.5 to 1600×500, and a resized copy is drawn as TYPE_INT_RGB, which has no
 * alpha channel.
 */
fun aiPng(image: BufferedImage): ByteArray {
  require(image.width > 0 && image.height > 0 && image.width.toLong() * image.height <= 40_000_000L)
  // Downscale so the longer side is at most 1600 pixels
  val scale = minOf(1.0, 1600.0 / maxOf(image.width, image.height))
  val resized = if (scale == 1.0) image else BufferedImage((image.width * scale).toInt().coerceAtLeast(1), (image.height * scale).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_RGB).also { target ->
    val graphics = target.createGraphics()
    try { graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); graphics.drawImage(image, 0, 0, target.width, target.height, null) } finally { graphics.dispose() }
  }
  return try {
    // ImageIO.write returns false when no PNG writer accepts the image, which fails the require;
    // the encoded bytes then pass through checkedAiPng.
    ByteArrayOutputStream().use { output -> require(ImageIO.write(resized, "png", output)); output.toByteArray().also(::checkedAiPng) }
  } finally {
    // Only the copy made here is flushed; the caller keeps ownership of the input image.
    if (resized !== image) resized.flush()
  }
}
