/*
 * Renders a panel of interrupted or pending transfer records from ScreenState, each with a status
 * line, source path, previous destination and one action. For each record it looks up the entry
 * with the same file id in the currently shown listing. That entry decides whether the controller
 * offers reconcile, resume, or only an open-folder button. Reconcile is checked before resume, so
 * a record that passes both checks shows only reconcile.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Maps each listed transfer status to a one-line label; any other status falls through to the
 * generic "checking" message.
 */
internal fun pendingDownloadStatus(record: TransferRecord): String = when (record.status) {
    TransferStatus.QUEUED -> "保存の開始待ちです"
    TransferStatus.PAUSED -> "保存が途中で止まっています"
    TransferStatus.AUTH_REQUIRED -> "接続を確認してから再開できます"
    TransferStatus.RECONCILING -> "保存できたか確認が必要です"
    TransferStatus.CONFLICT -> "保存元が変わっています。職員に確認してください"
    TransferStatus.FAILED -> "保存できませんでした。もう一度試せます"
    else -> "保存の状態を確認しています"
}

@Composable
internal fun PendingDownloadsPanel(
    state: ScreenState,
    controller: DesktopController,
) {
    // Returns before anything is drawn, trailing spacer included, only when both the list and the
    // message are absent; a message alone still shows the panel with a count of 0.
    if (state.pendingDownloads.isEmpty() && state.pendingMessage == null) return
    val palette = LocalCaramelPalette.current
    Column(
        Modifier.fillMaxWidth().background(palette.paleBlue, RoundedCornerShape(8.dp)).padding(12.dp),
    ) {
        Text("途中の保存 ${state.pendingDownloads.size}件", fontWeight = FontWeight.Medium)
        state.pendingMessage?.let { Text(it, style = MaterialTheme.typography.body2) }
        // The record list is capped at 190 dp and scrolls inside it, so a long queue keeps the
        // panel's height bounded.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 190.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // current stays null when no listing is loaded or the record's source file is not
            // among the loaded entries.
            state.pendingDownloads.forEach { record ->
                val current = state.listing?.entries?.firstOrNull { it.fileId == record.spec.sourceId }
                Column(Modifier.fillMaxWidth().testTag("pending-${record.spec.operationId}")) {
                    Spacer(Modifier.height(6.dp))
                    // The title is the last path segment, or an empty string when the path is
                    // empty.
                    Text(
                        record.spec.path.lastOrNull().orEmpty(),
                        fontWeight = FontWeight.Medium,
                    )
                    Text(pendingDownloadStatus(record), style = MaterialTheme.typography.body2)
                    // Parent segments are joined with " / "; a one-segment path joins to an empty
                    // string, which is replaced by the drive-root label.
                    Text(
                        "保存元: " + record.spec.path.dropLast(1)
                            .joinToString(" / ")
                            .ifEmpty { "ドライブの先頭" },
                        color = palette.muted,
                        style = MaterialTheme.typography.caption,
                    )
                    Text(
                        "前回の保存先: ${record.spec.localDestination ?: "未指定"}",
                        color = palette.muted,
                        style = MaterialTheme.typography.caption,
                    )
                    // Both actions need a matching entry, and only one button is shown per record.
                    if (current != null && controller.canReconcile(current, record)) {
                        OutlinedButton(
                            onClick = { controller.reconcile(current, record) },
                            modifier = Modifier.testTag("reconcile-download"),
                        ) { Text("保存できたか確認する") }
                    } else if (current != null && controller.canResumeDownload(current, record)) {
                        Button(
                            onClick = { controller.resumeDownload(current, record) },
                            modifier = Modifier.testTag("resume-download-${record.spec.operationId}"),
                        ) { Text("保存を再開") }
                    } else {
                        // Only explain a mismatch while the destination folder of this transfer is the one shown.
                        if (!state.busy && state.listing?.folder?.fileId == record.spec.destinationParentId) {
                            // A differing etag, size or path between the live entry and the
                            // recorded spec shows the "source changed" note.
                            if (current != null &&
                                (
                                    current.etag != record.spec.sourceVersion ||
                                        current.size != record.spec.size ||
                                        current.path != record.spec.path
                                    )
                            ) {
                                Text("保存元のファイルが変わっています。職員に確認してください。", style = MaterialTheme.typography.body2)
                            } else if (current == null && state.listing?.nextCursor == null) {
                                // The "not found" note appears only when the listing has no
                                // nextCursor, so a file on a page not yet loaded is not reported
                                // as missing.
                                Text("保存元が見つかりません。移動や削除がないか職員に確認してください。", style = MaterialTheme.typography.body2)
                            }
                        }
                        // The fallback button is disabled while either busy flag is set.
                        TextButton(
                            onClick = { controller.openPendingFolder(record) },
                            enabled = !state.busy && !state.authBusy,
                            modifier = Modifier.testTag("open-pending-${record.spec.operationId}"),
                        ) { Text("場所を開く") }
                    }
                }
            }
        }
    }
    // The gap after the panel is added only when the panel itself was drawn.
    Spacer(Modifier.height(10.dp))
}
