/*
 * Shows a button that counts the completed items of one upload batch; pressing it opens a modal
 * listing every item's status, with cancel, resume, copy-report and close actions.
 * UploadQueueControl holds the per-batch state: whether the modal is open and whether the report
 * was copied. It also derives the complete and active flags from the progress list and passes them
 * to UploadQueuePanel, which draws the list and a detail area for the clicked row. The modal opens
 * by itself once the batch stops with some items unfinished. Four seconds after every item reaches
 * COMPLETE, it closes and the batch is cleared.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.delay

@Composable
fun UploadQueueControl(
    progress: List<UploadProgress>,
    batch: Long,
    onClearCompleted: (Long) -> Unit,
    onCancel: () -> Unit,
    canResume: Boolean = false,
    onResume: () -> Unit = {},
    running: Boolean = false
) {
    // Keyed on batch, so a new batch id starts with the modal closed.
    var open by remember(batch) { mutableStateOf(false) }
    // The delayed effect reads the newest callback through this, so a new lambda from the caller
    // does not restart the four-second timer.
    val currentOnClearCompleted by rememberUpdatedState(onClearCompleted)
    // The emptiness check matters because all{} on an empty list is true; without it an empty
    // batch would count as complete and be cleared.
    val complete = progress.isNotEmpty() && progress.all { it.status == UploadStatus.COMPLETE }
    // One item in any of these four statuses keeps the batch active. For example, one SENDING item
    // among nine COMPLETE ones still shows the cancel button.
    val active = running || progress.any { item ->
        item.status in setOf(
            UploadStatus.WAITING,
            UploadStatus.CHECKING,
            UploadStatus.SENDING,
            UploadStatus.VERIFYING
        )
    }
    // Close and clear the batch a few seconds after everything has completed.
    LaunchedEffect(batch, complete) {
        // If complete turns false within the four seconds, the effect is cancelled and restarted,
        // so nothing is closed or cleared.
        if (complete) {
            delay(4_000)
            open = false
            currentOnClearCompleted(batch)
        }
    }
    // Nothing is drawn for an empty list, but the clearing effect above is already registered.
    if (progress.isEmpty()) return
    // The key is the idle-but-unfinished flag itself. The modal therefore pops open each time the
    // batch moves into that state, such as after a failure or cancel.
    LaunchedEffect(batch, !active && !complete) {
        if (!active && !complete) open = true
    }
    var copied by remember(batch) { mutableStateOf(false) }
    // Closes the modal and reports the batch as done. The caller's callback is invoked directly,
    // not through the updated-state copy.
    val close = remember(onClearCompleted, batch, open) {
        {
            open = false
            onClearCompleted(batch)
        }
    }
    OutlinedButton(onClick = { open = true }) {
        Text("転送状況 ${progress.count { it.status == UploadStatus.COMPLETE }}/${progress.size}")
    }
    if (open) {
        SettingsModal(close) {
            val copy = remember(progress) {
                {
                    // A clipboard exception leaves copied false, so the button keeps its copy
                    // label. A success stays marked until the batch id changes.
                    copied = runCatching {
                        Toolkit.getDefaultToolkit().systemClipboard
                            .setContents(StringSelection(uploadReport(progress)), null)
                    }.isSuccess
                }
            }
            UploadQueuePanel(
                progress = progress,
                active = active,
                canResume = canResume,
                onCancel = onCancel,
                onResume = onResume,
                close = close,
                copied = copied,
                copy = copy
            )
        }
    }
}

@Composable
fun UploadQueuePanel(
    progress: List<UploadProgress>,
    active: Boolean,
    canResume: Boolean,
    onCancel: () -> Unit,
    onResume: () -> Unit,
    close: () -> Unit,
    copied: Boolean,
    copy: () -> Unit
) {
    // The selection is stored by path rather than index, so it follows the item when the list
    // changes. If that path is no longer in progress, selected is null and the hint text is shown.
    val selectedPath = remember { mutableStateOf("") }
    val selected = progress.firstOrNull { it.path == selectedPath.value }
    val scroll = rememberLazyListState()
    SettingsModalContent(
        title = "アップロードの状況",
        {
            if (active) TextButton(onClick = onCancel) { Text("キャンセル") }
            if (canResume) Button(onClick = onResume, modifier = Modifier.testTag("upload-resume")) {
                Text("未完了ファイルを再開")
            }
            TextButton(onClick = copy) {
                Text(if (copied) "コピー済み" else "結果をコピー")
            }
            TextButton(onClick = close) { Text("閉じる") }
        }
    ) {
        Text("完了 ${progress.count { it.status == UploadStatus.COMPLETE }} / ${progress.size}件", maxLines = 1)
        Text(
            "同じ内容は再送しません。同名の別内容は上書きせず残します。",
            maxLines = 2,
            style = MaterialTheme.typography.caption
        )
        // weight(1f) gives the list all the height left between the header texts and the fixed
        // detail area.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("upload-viewport"),
            contentAlignment = Alignment.TopStart
        ) {
            // The end padding leaves room for the scrollbar drawn over the right edge of the same
            // Box.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = 14.dp)
                    .testTag("upload-list"),
                state = scroll
            ) {
                // A single row renderer is built for the whole list and invoked with each index
                // below.
                val row = UploadQueueItemContent(progress, selectedPath)
                items(progress.size, UploadQueueItemKeyWrapper({ it.path }, progress), UploadQueueItemTypeWrapper(UploadQueueItemNullType, progress)) { index ->
                    with(row) { invoke(index) }
                }
            }
            VerticalScrollbar(
                rememberScrollbarAdapter(scroll),
                Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
            )
        }
        // The detail area has a fixed 56dp height and scrolls on its own, so a long path or reason
        // never squeezes the list.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .verticalScroll(rememberScrollState())
                .testTag("upload-detail")
        ) {
            SelectionContainer {
                // When an item is selected, this shows its path on the first line, then its status
                // label and reason.
                Text(
                    selected?.let { "${it.path}\n${it.status.label} ${it.reason}" }
                        ?: "項目をクリックすると、パスと詳しい結果を表示します。",
                    style = MaterialTheme.typography.caption
                )
            }
        }
    }
}
