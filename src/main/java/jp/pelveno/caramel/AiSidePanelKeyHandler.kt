/*
 * Resizes the AI side panel by 32 units per arrow key press, counted from actual rather than from
 * the stored width.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class AiSidePanelKeyHandler(
    private val actual: Float,
    private val maximum: Float,
    private val widthChanged: (Float) -> Unit,
    private val widthState: MutableFloatState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // && binds tighter than ||, so any event other than a Left or Right key-down returns false
        // and is left unhandled.
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionLeft && event.key != Key.DirectionRight) return false
        // Left widens and Right narrows, so actual 500 becomes 532 or 468.
        resizeAiSidePanel(maximum, widthChanged, widthState, actual + if (event.key == Key.DirectionLeft) 32f else -32f, true)
        return true
    }
}
