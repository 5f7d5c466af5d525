/*
 * JNA callback type that native code calls with its opaque pointer.
 */
package jp.pelveno.caramel

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface VlcCleanup : Callback {
    operator fun invoke(opaque: Pointer)
}
