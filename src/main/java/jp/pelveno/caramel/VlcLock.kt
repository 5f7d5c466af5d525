/*
 * JNA callback that fills planes and returns a pointer to native code.
 */
package jp.pelveno.caramel

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface VlcLock : Callback {
    operator fun invoke(opaque: Pointer, planes: Pointer): Pointer
}
