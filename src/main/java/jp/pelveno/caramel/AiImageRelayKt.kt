@file:JvmName("AiImageRelayKt")

package jp.pelveno.caramel

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Layout is prompt length and UTF-8 bytes, reference count, then name, byte length and bytes for
 * each reference; readImageRelayRequest must stay in step.
 */
fun imageRelayRequest(prompt: String, references: List<AiReferenceImage>): ByteArray {
    require(prompt.isNotBlank() && prompt.length <= 16_000 && references.size <= 8)
    require(references.sumOf { it.bytes.size } <= 16 * 1024 * 1024)
    return ByteArrayOutputStream().use { output ->
        DataOutputStream(output).use { data ->
            val text = prompt.toByteArray(Charsets.UTF_8)
            data.writeInt(text.size)
            data.write(text)
            data.writeInt(references.size)
            references.forEach { reference ->
                data.writeUTF(reference.name.take(200))
                data.writeInt(reference.bytes.size)
                data.write(reference.bytes)
            }
        }
        output.toByteArray()
    }
}

fun readImageRelayRequest(bytes: ByteArray): Pair<String, List<AiReferenceImage>> =
    DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        val textLength = input.readInt()
        // 64,000 bytes is 16,000 chars at up to four UTF-8 bytes each.
        require(textLength in 1..64_000)
        val text = ByteArray(textLength).also(input::readFully).toString(Charsets.UTF_8)
        require(text.isNotBlank() && text.length <= 16_000)
        val count = input.readInt()
        require(count in 0..8)
        var referenceBytes = 0
        val references = List(count) {
            val name = input.readUTF().also { require(it.length <= 200) }
            // Each reference must have at least 12 bytes and all of them together at most 16 MiB,
            // checked before any buffer is allocated.
            val size = input.readInt().also { require(it in 12..16 * 1024 * 1024) }
            referenceBytes += size
            require(referenceBytes <= 16 * 1024 * 1024)
            aiReferenceImage(name, ByteArray(size).also(input::readFully))
        }
        // Trailing bytes after the last reference make the request invalid.
        require(input.read() == -1)
        text to references
    }
