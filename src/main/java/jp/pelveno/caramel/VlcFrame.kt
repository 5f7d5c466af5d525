package jp.pelveno.caramel

import com.sun.jna.Memory
import com.sun.jna.Pointer

/**
 * Owns native memory; close it once, after native code stops writing.
 */
internal class VlcFrame(val width: Int, val height: Int) : AutoCloseable {
    // Row stride in bytes, rounded up to a multiple of 32
    val pitch = ((width * 4 + 31) / 32) * 32
    // Rows padded to a multiple of 32, plus slack so the buffer can be 32-byte aligned
    private val allocation = Memory((pitch.toLong() * (((height + 31) / 32) * 32) + 31))
    /**
     * Aligned start inside the padded allocation, offset from the raw base address by up to 31
     * bytes.
     */
    val pointer: Pointer = allocation.align(32)
    /**
     * Sized for full padded rows: width 10 gives pitch 64, so 16 ints per row.
     */
    val pixels = IntArray((pitch / 4) * height)

    override fun close() = allocation.close()
}
