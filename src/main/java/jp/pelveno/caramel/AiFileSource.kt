/*
 * Reads a sized file fully into memory through a ranged read callback, calling check before each
 * chunk and once more at the end.
 */
package jp.pelveno.caramel

import java.io.ByteArrayOutputStream

data class AiFileSource(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val read: (Long, Int) -> ByteArray,
) {
    fun bytes(limit: Long, check: () -> Unit): ByteArray {
        require(size in 0..limit) { "資料が読取上限を超えています。" }

        val output = ByteArrayOutputStream(minOf(size, 1_048_576L).toInt())
        var offset = 0L

        while (offset < size) {
            check()

            // Each call reads at most 4 MiB, so a 5 MiB file takes two reads: 4 MiB, then 1 MiB.
            val wanted = minOf(4_194_304L, size - offset).toInt()
            val part = read(offset, wanted)
            // A short read throws instead of leaving a gap in the output.
            require(part.size == wanted) { "資料の取得が完了していません。" }

            output.write(part)
            offset += wanted
        }

        check()
        return output.toByteArray()
    }
}
