/*
 * Wraps a DesktopRuntime as a no-argument function whose invocation calls its show().
 */
package jp.pelveno.caramel

private class DesktopRuntimeShowAction(private val receiver: DesktopRuntime) : () -> Unit {
    override fun invoke() = receiver.show()
}
