package jp.pelveno.caramel

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Modal host for assignment tools, sized to the window container minus 32dp in each dimension. */
@Composable
fun AssignmentDialog(onClose: () -> Unit, content: @Composable () -> Unit) {
    val size = LocalWindowInfo.current.containerSize
    val density = LocalDensity.current
    // containerSize is in pixels; converting through density before subtracting keeps the 32dp
    // margin density-independent, e.g. 1600px at density 2 gives 800dp, then 768dp.
    val width = with(density) { size.width.toDp() } - 32.dp
    val height = with(density) { size.height.toDp() } - 32.dp
    Dialog(
        onDismissRequest = onClose,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
            ),
    ) {
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The outer box fills the dialog window and centres this fixed-size box, leaving 16dp
            // on each side.
            Box(
                Modifier
                    .size(width, height),
            ) {
                content()
            }
        }
    }
}

/** Vertically scrolling column with a scrollbar on the right; tagged with [tag] and "[tag]-scroll". */
@Composable
private fun AssignmentScroll(modifier: Modifier, tag: String, content: @Composable ColumnScope.() -> Unit) {
    val scroll = rememberScrollState()
    Box(modifier.testTag(tag)) {
        Column(
            Modifier.fillMaxSize()
                .padding(end = 14.dp)
                .verticalScroll(scroll)
                .testTag("$tag-scroll"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
        }
        // The scrollbar shares the column's scroll state, so dragging it and scrolling the content
        // stay in step.
        VerticalScrollbar(
            rememberScrollbarAdapter(scroll),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}
