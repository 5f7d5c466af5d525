/*
 * Builds a PreviewResult for a FileEntry from a ranged byte reader. loadPreview classifies the
 * file and hands video and audio to MediaPreviewStream without reading them. Empty or oversized
 * files are refused. For other kinds it pulls a bounded prefix through readPreview and decodes it
 * as UTF-8 text, a PNG or JPEG image, a PDF or an HTML or SVG document. The read callback receives
 * contiguous ascending offsets and must return exactly the requested byte count. Decoded images
 * are re-encoded by png.
 */
package jp.pelveno.caramel

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Locale

import javax.imageio.ImageIO

import jp.pelveno.caramel.preview.PreviewKind
import jp.pelveno.caramel.preview.decodePreviewText
import jp.pelveno.caramel.preview.mediaExtension
import jp.pelveno.caramel.preview.previewDocument
import jp.pelveno.caramel.preview.previewKind

import org.apache.pdfbox.Loader

/**
 * Caps the bytes read for image and PDF previews, and also the size of each PNG that png emits.
 */
private const val PREVIEW_LIMIT = 16L * 1024L * 1024L
/**
 * Text files longer than this are truncated to it, while HTML and SVG files longer than this are
 * refused.
 */
private const val TEXT_LIMIT = 1024 * 1024
/**
 * Checked from the image header before pixels are decoded, so 5000×4000 passes and 5001×4000
 * fails.
 */
private const val PIXEL_LIMIT = 20_000_000L
private const val CHUNK_SIZE = 4 * 1024 * 1024

internal fun png(image: BufferedImage): ByteArray {
    val maxEdge = maxOf(image.width, image.height)
    // Downscales so the longest edge becomes 1,400: for 2800×1000 the scale is 0.5, giving
    // 1400×500, and coerceAtLeast keeps a 1×3000 strip at width 1 instead of 0.
    val output = if (maxEdge <= 1_400) image else {
        val scale = 1_400.0 / maxEdge
        val resized = BufferedImage(
            (image.width * scale).toInt().coerceAtLeast(1),
            (image.height * scale).toInt().coerceAtLeast(1),
            BufferedImage.TYPE_INT_ARGB
        )
        val graphics = resized.createGraphics()
        try {
            graphics.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR
            )
            graphics.drawImage(image, 0, 0, resized.width, resized.height, null)
        } finally {
            graphics.dispose()
        }
        resized
    }
    val bytes = ByteArrayOutputStream()
    // ImageIO.write returns false when no PNG writer accepts the image, which raises the same
    // exception as an oversized result.
    if (ImageIO.write(output, "png", bytes) && bytes.size() <= PREVIEW_LIMIT) return bytes.toByteArray()
    throw IllegalArgumentException("画像が大きすぎます。")
}

private fun readPreview(
    size: Long,
    limit: Int,
    read: (Long, Int) -> ByteArray
): ByteArray {
    // Each call asks at the offset already gathered, so a 10 MiB file is read as 4, 4 and 2 MiB
    // chunks.
    val target = minOf(size, limit.toLong()).toInt()
    val bytes = ByteArrayOutputStream(target)
    while (bytes.size() < target) {
        val wanted = minOf(CHUNK_SIZE, target - bytes.size())
        val chunk = read(bytes.size().toLong(), wanted)
        // A short or long chunk throws IllegalStateException, which loadPreview does not catch.
        check(chunk.size == wanted) { "プレビューの取得量が一致しません。" }
        bytes.write(chunk)
    }
    return bytes.toByteArray()
}

private fun decodeImage(bytes: ByteArray): PreviewResult {
    ImageIO.createImageInputStream(bytes.inputStream()).use { input ->
        if (input == null) {
            return PreviewResult.Unavailable("画像を読み取れません。")
        }
        val readers = ImageIO.getImageReaders(input)
        if (!readers.hasNext()) {
            return PreviewResult.Unavailable("対応していない画像です。")
        }
        val reader = readers.next()
        try {
            reader.input = input
            // The format is checked after a reader is chosen, so other formats that ImageIO
            // recognises are still refused.
            if (reader.formatName.lowercase(Locale.ROOT) !in setOf("png", "jpeg", "jpg")) {
                return PreviewResult.Unavailable("対応していない画像です。")
            }
            val width = reader.getWidth(0)
            val height = reader.getHeight(0)
            // Width times height is computed in Long so that large header values cannot overflow
            // Int.
            if (width <= 0 || height <= 0 || width.toLong() * height > PIXEL_LIMIT) {
                return PreviewResult.Unavailable("画像の画素数が上限を超えています。")
            }
            val image = reader.read(0) ?: return PreviewResult.Unavailable("画像を読み取れません。")
            return PreviewResult.ImageFile(png(image), "画像 ${width}×$height")
        } finally {
            reader.dispose()
        }
    }
}

private fun decodePdf(bytes: ByteArray): PreviewResult =
    try {
        val document = Loader.loadPDF(bytes)
        // On success the open document belongs to PdfPreview; only on failure is it closed here.
        try {
            // A zero-page document throws here and ends up as the Unavailable result below.
            require(document.numberOfPages > 0)
            PreviewResult.PdfFile(PdfPreview(document))
        } catch (error: Exception) {
            document.close()
            throw error
        }
    } catch (_: Exception) {
        PreviewResult.Unavailable("PDFを表示できません。破損または保護されたファイルの可能性があります。")
    }

fun loadPreview(
    file: FileEntry,
    isActive: () -> Boolean = { true },
    read: (Long, Int) -> ByteArray
): PreviewResult {
    val type = previewKind(file.name, file.mimeType)
    if (type == PreviewKind.UNSUPPORTED) {
        return PreviewResult.Unavailable("この形式のプレビューには対応していません。")
    }
    if (type in setOf(PreviewKind.VIDEO, PreviewKind.AUDIO)) {
        if (file.size <= 0) return PreviewResult.Unavailable("空のファイルは再生できません。")
        return PreviewResult.MediaFile(
            MediaPreviewStream(file.size, mediaExtension(file.name, file.mimeType), isActive, read),
            type == PreviewKind.VIDEO
        )
    }
    // HTML and SVG must be whole to render, so oversized ones are refused, not truncated.
    if (type in setOf(PreviewKind.HTML, PreviewKind.SVG) && (file.size <= 0L || file.size > TEXT_LIMIT)) {
        return PreviewResult.Unavailable("HTML・SVGのプレビューの上限は1 MiBです。保存して開いてください。")
    }
    // Text is exempt: any size is read up to TEXT_LIMIT, and an empty file decodes to an empty
    // string.
    if (type != PreviewKind.TEXT && (file.size == 0L || file.size > PREVIEW_LIMIT)) {
        return PreviewResult.Unavailable("プレビューの上限は16 MiBです。保存して開いてください。")
    }
    val bytes = readPreview(
        file.size,
        if (type in setOf(PreviewKind.TEXT, PreviewKind.HTML, PreviewKind.SVG)) TEXT_LIMIT else PREVIEW_LIMIT.toInt(),
        read
    )
    return when (type) {
        PreviewKind.TEXT -> {
            val truncated = file.size > TEXT_LIMIT
            // A truncated read may cut a multibyte character, so retry with up to three trailing bytes dropped.
            val text = (0..minOf(if (truncated) 3 else 0, bytes.size - 1).coerceAtLeast(0)).firstNotNullOfOrNull { trim ->
                try {
                    // REPORT makes invalid bytes throw, so the next shorter trim is tried, and a
                    // leading BOM is stripped.
                    StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes, 0, bytes.size - trim))
                        .toString()
                        .removePrefix("\uFEFF")
                } catch (_: Exception) {
                    null
                }
            }
            if (text == null) PreviewResult.Unavailable("UTF-8のテキストとして読み取れません。")
            else PreviewResult.TextFile(text, truncated)
        }
        PreviewKind.IMAGE -> decodeImage(bytes)
        PreviewKind.PDF -> decodePdf(bytes)
        PreviewKind.HTML, PreviewKind.SVG -> try {
            PreviewResult.DocumentFile(previewDocument(decodePreviewText(bytes), type))
        } catch (_: Exception) {
            PreviewResult.Unavailable("UTF-8のHTML・SVGとして読み取れません。")
        }
        else -> error("unreachable")
    }
}
