/*
 * JNA callback receiving the opaque pointer and a possibly null picture pointer.
 */
package jp.pelveno.caramel

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface VlcDisplay : Callback {
    operator fun invoke(opaque: Pointer, picture: Pointer?)
}
