/*
 * Ends a window's activity tracking on dispose. It detaches one listener from both the window's
 * focus and state events, then marks the controller inactive.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

internal class ListenerDisposer(
  private val windowScope: FrameWindowScope,
  private val listener: WindowActivityListener,
  private val controller: DesktopController,
) : DisposableEffectResult {
  override fun dispose() {
    windowScope.window.removeWindowFocusListener(listener)
    windowScope.window.removeWindowStateListener(listener)
    controller.setWindowActive(false)
  }
}
