/*
 * Delegates invocation to the runtime's closeWindow, making it a no-argument function.
 */
package jp.pelveno.caramel

private class CloseWindowRef(receiver: DesktopRuntime) : () -> Unit by receiver::closeWindow
