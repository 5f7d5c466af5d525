/*
 * Draws one upload-queue row inside a lazy list. The row at a given index is read from a shared
 * list and shown as file name, parent folder, status with byte counts, and a progress bar. Tapping
 * the row writes its path into a selection state that the caller owns.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.text.substringAfterLast
import kotlin.text.substringBeforeLast

/**
 * The class keeps no state of its own. Selection lives in the passed MutableState, so any
 * composable that reads it recomposes after a tap.
 */
internal class UploadQueueItemContent(
    val data: List<UploadProgress>,
    val selectedPath: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        // The index must be within data's bounds, or the lookup throws.
        val localUploadProgress = data[index]
        // Each row has a fixed height of 84dp, so all rows in the list are the same size.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(84.dp)
                .clickable {
                    // Tapping a row selects its path
                    selectedPath.value = localUploadProgress.path
                }
                .testTag("upload-row-${localUploadProgress.path}")
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // For "docs/a.txt" this shows "a.txt". A path with no '/' is shown whole.
            Text(
                text = localUploadProgress.path.substringAfterLast('/'),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // For "docs/a.txt" this shows "docs". A path with no '/' shows the fixed fallback
            // string instead.
            Text(
                text = localUploadProgress.path.substringBeforeLast('/', "保存先直下"),
                style = MaterialTheme.typography.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Shows the status label, then the sent and total byte counts, each passed through
            // settingsBytes.
            Text(
                text = "${localUploadProgress.status.label} · ${settingsBytes(localUploadProgress.sentBytes)}/${settingsBytes(localUploadProgress.totalBytes)}",
                style = MaterialTheme.typography.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Fills according to the row's fraction value.
            LinearProgressIndicator(
                progress = localUploadProgress.fraction,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
            )
        }
    }
}
