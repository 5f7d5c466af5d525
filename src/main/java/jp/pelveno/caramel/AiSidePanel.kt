/*
 * Lays out a main content area with an optional AI panel on its right, which is either resizable
 * beside the content or widened to the full available width. When the box is at least 1060dp wide
 * and the panel is not expanded, a 10dp drag handle sits between them, and the drag, arrow-key and
 * accessibility paths all go through the local resize, which clamps the width and reports saved
 * values through widthChanged. Below that width, or once expanded, the panel takes the whole
 * width.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import java.awt.Cursor
import kotlin.math.min

@Composable
fun AiSidePanelLayout(
    open: Boolean,
    initialWidth: Float = Float.NaN,
    widthChanged: (Float) -> Unit = {},
    panel: @Composable (expanded: Boolean, onExpand: (() -> Unit)?) -> Unit,
    content: @Composable () -> Unit,
) {
    // Read from initialWidth only on first composition; later changes to initialWidth are ignored.
    // NaN means no stored width yet.
    var width by remember { mutableFloatStateOf(initialWidth) }
    var expanded by remember { mutableStateOf(false) }
    // Pixels per dp, used to turn drag distances into dp.
    val density = LocalDensity.current.density
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val canExpand = maxWidth >= 1060.dp
        val split = canExpand && !expanded
        val availableWidth = maxWidth.value
        // Leaves at least 480dp for the content, with a floor of 400 so the clamp range is never
        // empty: 1060 wide gives 580, while 800 wide gives 400.
        val maxW = (availableWidth - 480f).coerceAtLeast(400f)

        // Clamps the panel width to its allowed range and optionally reports it.
        fun resize(value: Float, save: Boolean) {
            // Only saved calls reach widthChanged, so a drag reports once, at its end.
            width = value.coerceIn(400f, maxW)
            if (save) widthChanged(width)
        }

        // A NaN or infinite width falls back to half the space, capped at 1000: 1400 wide gives
        // 700; 2400 wide gives 1000 (maxW is 1920).
        val w = if (split) (width.takeIf { it.isFinite() } ?: min(1000f, availableWidth / 2f))
            .coerceIn(400f, maxW) else availableWidth
        // Lets the long-lived pointer block read the latest displayed width without restarting.
        val currentW by rememberUpdatedState(w)
        Row(modifier = Modifier.fillMaxSize()) {
            // Takes whatever the panel leaves; with a full-width panel this is no space at all.
            Box(modifier = Modifier.weight(1f).fillMaxHeight().clipToBounds().testTag("ai-files-area")) { content() }
            if (open) {
                if (split) {
                    // Keyed on w and maxW so screen readers see the current value and range.
                    val a11y: SemanticsPropertyReceiver.() -> Unit = remember(w, maxW, widthChanged) {
                        {
                            contentDescription = "AIパネルの幅を変更"
                            progressBarRangeInfo = ProgressBarRangeInfo(w, 400f..maxW, 0)
                            setProgress { value -> resize(value, true); true }
                        }
                    }
                    Box(modifier = Modifier
                        .width(10.dp)
                        .fillMaxHeight()
                        .background(MaterialTheme.colors.onSurface.copy(alpha = 0.04f))
                        .testTag("ai-panel-resize")
                        .semantics(properties = a11y)
                        .pointerHoverIcon(PointerIcon(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)))
                        .pointerInput(maxW, density) {
                            // The handle sits left of the panel, so dragging left widens it.
                            var dragged = w
                            // The pointer block restarts only when maxW or density change, so each
                            // drag starts from the width shown now: a keyboard resize or an
                            // overshoot past a limit in an earlier drag does not carry over.
                            detectHorizontalDragGestures(
                                onDragStart = { dragged = currentW },
                                onDragEnd = { resize(dragged, true) },
                            ) { change, amount ->
                                change.consume()
                                // Subtracts because rightward motion narrows the panel: at density
                                // 2, moving 30px left turns 500 into 515.
                                dragged -= amount / density
                                resize(dragged, false)
                            }
                        }
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Each key press steps by 10dp from the displayed width and is saved
                            // at once.
                            when (event.key) {
                                Key.DirectionLeft -> { resize(w + 10f, true); true }
                                Key.DirectionRight -> { resize(w - 10f, true); true }
                                else -> false
                            }
                        }
                        .focusable())
                }
                // In split mode the handle and panel together fill w: w of 600 gives a 590dp
                // surface.
                Surface(modifier = Modifier.width((w - if (split) 10f else 0f).dp).fillMaxHeight().testTag("ai-side-panel"), elevation = 8.dp) {
                    // Not split means the panel shows as expanded. The toggle is offered only when
                    // the box is wide enough, and it is remembered so the same lambda is passed on
                    // each recomposition.
                    panel(expanded || !split, if (canExpand) remember { { expanded = !expanded } } else null)
                }
            }
        }
    }
}
