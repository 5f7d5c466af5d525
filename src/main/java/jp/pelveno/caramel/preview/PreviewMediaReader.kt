/*
 * Serves positional reads over a source of known size by fetching up to 1 MiB from the requested
 * position through read, keeping that chunk, and answering later reads inside it by copying;
 * verify runs around each fetch and copy and drops the chunk once closed or inactive.
 */
package jp.pelveno.caramel.preview

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * プレビュー再生中の可変長読み取りを、大きめの 1 回分の取得境界へ正規化する。
 *
 * 小さい要求を最大 1 MiB の単一 chunk へ集約し、直近の chunk をキャッシュして再利用する。
 */
class PreviewMediaReader(
    val size: Long,
    private val isActive: () -> Boolean,
    private val read: (offset: Long, length: Int) -> ByteArray,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    @Volatile private var cached: Chunk? = null

    @Synchronized
    fun readAt(
        position: Long,
        target: ByteArray,
        offset: Int,
        length: Int,
        sourceActive: () -> Boolean = { true },
    ): Int {
        verify(sourceActive)
        // Written as offset > target.size - length so a large offset + length cannot overflow Int.
        if (position < 0 || offset < 0 || length < 0 || offset > target.size - length) {
            throw IOException("読取り範囲が不正です。")
        }
        if (length == 0) return 0
        // -1 marks the end of data.
        if (position >= size) return -1
        val chunk =
            cached?.takeIf { position >= it.offset && position - it.offset < it.bytes.size }
                ?: run {
                    // With size 1,500,000 and position 1,200,000, this fetches 300,000 bytes.
                    val chunkLength = min(MaxBound.toLong(), size - position).toInt()
                    val bytes = read(position, chunkLength)
                    verify(sourceActive)
                    if (bytes.size != chunkLength) {
                        throw IOException("プレビューの取得量が一致しません。")
                    }
                    Chunk(position, bytes).also { cached = it }
                }
        verify(sourceActive)
        val start = (position - chunk.offset).toInt()
        // Copying stops at the chunk end, so the result may be shorter than length; the next call
        // fetches a fresh chunk from there.
        val copied = min(length, chunk.bytes.size - start)
        chunk.bytes.copyInto(target, offset, start, start + copied)
        verify(sourceActive)
        return copied
    }

    override fun close() {
        closed.set(true)
        cached = null
    }

    private fun verify(sourceActive: () -> Boolean) {
        checkActive()
        if (!sourceActive()) {
            cached = null
            throw IOException("プレビューを閉じました。")
        }
    }

    private fun checkActive() {
        if (closed.get() || !isActive()) {
            cached = null
            throw IOException("プレビューを閉じました。")
        }
    }

    private data class Chunk(val offset: Long, val bytes: ByteArray)

    private companion object {
        const val MaxBound = 1024 * 1024
    }
}
