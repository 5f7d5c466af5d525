/*
 * Delegates invocation to the runtime's show, making it a no-argument function.
 */
package jp.pelveno.caramel

private class ShowWindowRef(receiver: DesktopRuntime) : () -> Unit by receiver::show
