/*
 * Draws a floating card that follows the pointer while file entries are dragged, showing what is
 * dragged, whether it copies or moves, and where it would land. The card measures itself through
 * onSizeChanged, and the offset lambda reads that stored size to keep the card inside the
 * surrounding box. Nothing is drawn when there is no pointer or no entries.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

@Composable
fun DragGhost(
    entries: List<FileEntry>,
    position: Offset?,
    paneOrigin: Offset,
    copy: Boolean,
    destination: FileEntry?,
) {
    // This return happens before remember, so when the ghost leaves composition its measured size
    // is discarded and the next drag starts again from zero.
    if (position == null || entries.isEmpty()) return
    val colors = MaterialTheme.colors
    val density = LocalDensity.current
    // The gap is converted to pixels once because the offset lambda works in pixels.
    val offsetPx = with(density) { 18.dp.toPx() }
    // On the first frame the size is zero, so the fit check ignores the card's size; once it has
    // been measured, the offset runs again with the real size.
    var ghostSize by remember { mutableStateOf(IntSize.Zero) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .offset {
                    // Place the ghost beside the pointer, flipping to the other side when it would overflow the pane.
                    val alignedX = position.x - paneOrigin.x
                    // Subtracting paneOrigin turns the pointer into box-local coordinates: pointer
                    // x 500 with origin 200 gives 300.
                    val alignedY = position.y - paneOrigin.y
                    val targetX = alignedX + offsetPx
                    val targetY = alignedY + offsetPx
                    // Example: maxWidth 800, alignedX 700, offset 18, width 200 gives 718 + 200 =
                    // 918, which is more than 800, so x = 700 − 18 − 200 = 482.
                    val x = if (targetX + ghostSize.width <= constraints.maxWidth) targetX
                    else alignedX - offsetPx - ghostSize.width
                    val y = if (targetY + ghostSize.height <= constraints.maxHeight) targetY
                    else alignedY - offsetPx - ghostSize.height
                    // Clamping at zero keeps a flipped card from leaving the top or left edge; it
                    // can then overlap the pointer.
                    IntOffset(x.roundToInt().coerceAtLeast(0), y.roundToInt().coerceAtLeast(0))
                }
                .widthIn(max = 330.dp)
                .onSizeChanged { ghostSize = it }
                .shadow(8.dp, RoundedCornerShape(8.dp))
                .background(colors.surface.copy(alpha = 0.94f), RoundedCornerShape(8.dp))
                .border(1.dp, colors.primary, RoundedCornerShape(8.dp))
                .testTag("drag-ghost")
                .padding(12.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The icon and name come only from the first entry; with 3 entries the label adds
                // a count of 2.
                EntryMark(entries.first().isFolder)
                Text(
                    if (entries.size == 1) entries.first().name else "${entries.first().name} ほか${entries.size - 1}件",
                    color = colors.onSurface,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                "${if (copy) "+ コピー" else "移動"} · ${entries.size}件",
                color = colors.primary,
                style = MaterialTheme.typography.caption,
            )
            // This line names the destination folder when there is one, otherwise it shows a
            // prompt to drop onto a folder.
            Text(
                destination?.let { "${it.name} へ" } ?: "移動先のフォルダーに重ねてください",
                color = colors.onSurface.copy(alpha = 0.72f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.caption,
            )
        }
    }
}
