package jp.pelveno.caramel

import androidx.compose.runtime.MutableFloatState

fun aiSidePanelWidth(widthState: MutableFloatState): Float = widthState.floatValue

// Clamps to 400..maximum and reports the width only when save is set.
fun resizeAiSidePanel(maximum: Float, widthChanged: (Float) -> Unit, widthState: MutableFloatState, value: Float, save: Boolean) {
    widthState.floatValue = value.coerceIn(400f, maximum)
    if (save) widthChanged(widthState.floatValue)
}
