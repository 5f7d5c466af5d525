package jp.pelveno.caramel

import com.sun.jna.win32.StdCallLibrary

// JNA binding for the Windows SetThreadExecutionState call.
internal interface AiKernelPower : StdCallLibrary {
    /**
     * Returns the previous execution state flags; zero means the call failed.
     */
    fun SetThreadExecutionState(flags: Int): Int
}
