/*
 * Resizes the AI side panel from horizontal drags. Each gesture starts from the stored width and
 * builds up movement in a local value. Every step, and the final value, is passed to
 * resizeAiSidePanel.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class AiSidePanelDragHandler(
    private val actual: Float,
    private val widthState: MutableFloatState,
    private val maximum: Float,
    private val widthChanged: (Float) -> Unit,
    private val density: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Starts at actual. On each drag start it is reset to the stored width if that width is
        // finite, so a gesture continues from the live value.
        var dragging = actual
        // Dragging left widens the panel: amount is divided by density and subtracted, so -20 px
        // at density 2 adds 10, and the result is clamped to 400..maximum. Moves pass false and
        // drag end passes true.
        detectHorizontalDragGestures(
            onDragStart = { dragging = aiSidePanelWidth(widthState).takeIf { it.isFinite() } ?: actual },
            onHorizontalDrag = { change, amount -> change.consume(); dragging = (dragging - amount / density).coerceIn(400f, maximum); resizeAiSidePanel(maximum, widthChanged, widthState, dragging, false) },
            onDragEnd = { resizeAiSidePanel(maximum, widthChanged, widthState, dragging, true) },
        )
    }
}
