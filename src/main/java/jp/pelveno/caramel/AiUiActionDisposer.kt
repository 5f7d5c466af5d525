/*
 * On disposal, resets the controller's AI UI action to the handler that throws on every call.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.DisposableEffectResult

class AiUiActionDisposer(
    private val controller: DesktopController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.aiUiAction = UnsupportedAiUiAction
    }
}
