/*
 * Resizes the sidebar by horizontal dragging: the width state is updated on every drag step and
 * saved once, when the drag ends. The width is held in dp but drag offsets come in pixels, so each
 * step converts through the given density.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** サイドバー幅を左右ドラッグで変更し、ドラッグ終了時に appearancePrefs に保存する。 */
class SidebarResizeHandler(
    val sidebarCollapsed: MutableState<Boolean>,
    val sidebarWidth: MutableState<Dp>,
    val density: Density,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The collapsed check runs only once, when this handler starts, not on each drag.
        if (sidebarCollapsed.value) return
        // Each step consumes the pointer change and clamps the width to 160–400 dp; at density 2,
        // 300 dp plus a 40 px drag gives 320 dp. The saved value drops the fraction.
        detectDragGestures(
            onDrag = { change, dragAmount ->
                change.consume()
                val widthPx = with(density) { sidebarWidth.value.toPx() }
                val newWidth = with(density) { (widthPx + dragAmount.x).toDp() }
                sidebarWidth.value = newWidth.coerceIn(160.dp, 400.dp)
            },
            onDragEnd = {
                appearancePrefs.putInt("sidebar_width", sidebarWidth.value.value.toInt())
            },
        )
    }
}
