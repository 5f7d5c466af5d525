/*
 * Wraps a DesktopRuntime as a no-argument function whose invocation calls its exit().
 */
package jp.pelveno.caramel

private class DesktopRuntimeExitAction(private val receiver: DesktopRuntime) : () -> Unit {
    override fun invoke() = receiver.exit()
}
