/*
 * JNA callback returning an Int; width and height come by reference so the callee can rewrite
 * them.
 */
package jp.pelveno.caramel

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

fun interface VlcFormat : Callback {
    operator fun invoke(
        opaque: Pointer,
        chroma: Pointer,
        width: IntByReference,
        height: IntByReference,
        pitches: Pointer,
        lines: Pointer,
    ): Int
}
