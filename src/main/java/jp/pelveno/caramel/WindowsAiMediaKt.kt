@file:JvmName("WindowsAiMediaKt")

package jp.pelveno.caramel

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

fun aiPng(image: BufferedImage): ByteArray {
  require(image.width > 0 && image.height > 0 && image.width.toLong() * image.height <= 40_000_000L)
  // Downscale so the longer side is at most 1600 pixels
  val scale = minOf(1.0, 1600.0 / maxOf(image.width, image.height))
  // The resized copy is opaque RGB, so transparency is lost only when scaling happens.
  val resized = if (scale == 1.0) image else BufferedImage((image.width * scale).toInt().coerceAtLeast(1), (image.height * scale).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_RGB).also { target ->
    val graphics = target.createGraphics()
    try { graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); graphics.drawImage(image, 0, 0, target.width, target.height, null) } finally { graphics.dispose() }
  }
  return try {
    ByteArrayOutputStream().use { output -> require(ImageIO.write(resized, "png", output)); output.toByteArray().also(::checkedAiPng) }
  } finally {
    // Only the copy made here is flushed; the caller's image stays owned by the caller.
    if (resized !== image) resized.flush()
  }
}
