/*
 * When the effect is disposed, clears the controller's input actions by setting an empty map.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.DisposableEffectResult

class PersonalAiPanelDisposer(private val controller: PersonalAiController) : DisposableEffectResult {
    override fun dispose() {
        controller.setInputActions(emptyMap())
    }
}
