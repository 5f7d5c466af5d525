/*
 * Serializable image record whose PNG bytes go through AiBytesSerializer; size defaults to their
 * count.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable
data class AiImage(
    val id: String,
    val name: String,
    @Serializable(with = AiBytesSerializer::class)
    val png: ByteArray,
    val saved: String = "",
    val mime: String = "image/png",
    val size: Long = png.size.toLong()
)
