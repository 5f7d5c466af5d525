/*
 * Turns AWT window events into activity updates. Focus gain, focus loss and state changes each
 * call updateActive, and only focus gain also calls checkUpdates. ListenerDisposer removes it as
 * both focus and state listener.
 */
package jp.pelveno.caramel

import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlin.jvm.internal.Ref

internal class WindowActivityListener(
  private val windowScope: FrameWindowScope,
  private val controller: DesktopController,
  private val updatesStarted: Ref.BooleanRef,
  private val updates: DesktopUpdates?,
  private val runtime: DesktopRuntime,
) : WindowAdapter() {
  /**
   * updatesStarted is a shared mutable box, so anything checkUpdates stores there carries over to
   * later focus gains.
   */
  override fun windowGainedFocus(event: WindowEvent) {
    updateActive(windowScope, controller)
    checkUpdates(updatesStarted, windowScope, updates, runtime)
  }

  override fun windowLostFocus(event: WindowEvent) {
    updateActive(windowScope, controller)
  }

  override fun windowStateChanged(event: WindowEvent) {
    updateActive(windowScope, controller)
  }
}
