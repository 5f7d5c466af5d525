/*
 * Shows Drive personal-storage usage and a trash dialog for restoring or permanently deleting
 * selected items. StorageIndicator reads the quota from the passed state and adds a progress bar
 * when both figures are usable. TrashDialog renders everything from controller.state and sends
 * each button press back to the controller. Restore or delete first sets a remembered confirmation
 * string, which opens an AlertDialog. Confirming clears it and passes the same string to
 * controller.changeSelected, whose batch progress then appears through state.results.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun StorageIndicator(state: DriveResourcesState) {
  val storage = state.storage
  Column(
    Modifier.fillMaxWidth().padding(vertical = 8.dp),
  ) {
    Text("個人領域の使用容量", style = MaterialTheme.typography.caption)
    if (storage != null) {
      // A missing used value and a missing total get different labels, since a null total can also
      // mean there is no limit.
      val used = storage.used?.let { settingsBytes(it) } ?: "不明"
      val total = storage.total?.let { settingsBytes(it) } ?: "上限なし・不明"
      Text("$used / $total", style = MaterialTheme.typography.body2)
      // The bar needs both values and a positive total, which avoids dividing by zero. The ratio
      // is clamped, so 12 GB used of 10 GB gives 1.2, shown as 1.0.
      if (storage.used != null && storage.total != null && storage.total > 0L) {
        LinearProgressIndicator(
          progress = (storage.used.toFloat() / storage.total.toFloat()).coerceIn(0f, 1f),
          modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        )
      }
    } else {
      // With no storage yet, an error message takes priority over the loading text.
      Text(state.storageError ?: "取得中…", style = MaterialTheme.typography.caption)
    }
    Text("共有フォルダーの容量は含みません。", style = MaterialTheme.typography.caption)
  }
}

@Composable
fun TrashDialog(
  controller: DriveResourcesController,
  writable: Boolean,
) {
  val state = controller.state
  // Holds the pending action, "restore" or "delete". Null means no confirmation dialog is shown.
  var confirmation by remember { mutableStateOf<String?>(null) }
  // Rebuilt only when results changes. It maps each entry id to its result, and if an id repeats,
  // the later result is kept.
  val failures = remember(state.results) { state.results.associateBy { it.entry.id } }
  val selectedCount = state.selected.size
  SettingsModal(controller::hide) {
    SettingsModalContent(
      title = "ゴミ箱",
      buttons = {
        if (state.changing) {
          // While a batch is changing, Stop takes the place of Reload, and the close button says
          // that processing continues.
          TextButton(onClick = controller::stopBatch) { Text("中断") }
        } else {
          TextButton(onClick = controller::reload, enabled = !state.busy) { Text("再読込") }
        }
        TextButton(onClick = controller::hide) { Text(if (state.changing) "閉じて続行" else "閉じる") }
      },
    ) {
      if (state.busy) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
      }
      state.error?.let { Text(it, color = MaterialTheme.colors.error, maxLines = 3) }
      state.notice?.let { Text(it, style = MaterialTheme.typography.caption) }
      if (state.changing) {
        // Counts only COMPLETE results against all results, so 3 done out of 5 queued shows "3 /
        // 5".
        val done = state.results.count { it.status == TrashResultStatus.COMPLETE }
        Text(
          "$done / ${state.results.size}件完了。閉じても処理は続きます。",
          style = MaterialTheme.typography.caption,
        )
      }
      // Selection, restore, delete and resume controls appear only when the dialog is writable.
      if (writable) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
          Text("選択 $selectedCount 件", Modifier.weight(1f))
          TextButton(
            onClick = controller::selectAll,
            enabled = !state.busy,
            modifier = Modifier.testTag("trash-select-all"),
          ) { Text("表示中を選択") }
          TextButton(
            onClick = controller::clearSelection,
            enabled = !state.busy && selectedCount > 0,
          ) { Text("解除") }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          OutlinedButton(
            onClick = { confirmation = "restore" },
            enabled = selectedCount > 0 && !state.busy,
            modifier = Modifier.testTag("trash-restore-selected"),
          ) { Text("選択したフォルダーを復元") }
          OutlinedButton(
            onClick = { confirmation = "delete" },
            enabled = selectedCount > 0 && !state.busy,
            modifier = Modifier.testTag("trash-delete-selected"),
          ) { Text("選択したフォルダーを完全に削除") }
        }
        // Resume is offered only when nothing is busy and at least one result is still WAITING.
        if (!state.busy && state.results.any { it.status == TrashResultStatus.WAITING }) {
          TextButton(
            onClick = controller::resumeBatch,
            modifier = Modifier.testTag("trash-resume"),
          ) { Text("未完了の変更を再開") }
        }
      }
      // When page is null, the total falls back to the loaded count, so 20 loaded items show "20 /
      // 20".
      val unresolved = state.items.count { !it.canOperate }
      Text(
        "表示 ${state.items.size} / ${state.page?.total ?: state.items.size}件" +
          if (unresolved > 0) "（識別できず操作不可 $unresolved 件）" else "",
        style = MaterialTheme.typography.caption,
      )
      LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("trash-list")) {
        // Rows are keyed by id, which must be unique, as the LazyColumn key requires.
        val row = TrashItemContent(state.items, state, writable, controller, failures)
        // Each key comes from casting the item to TrashEntry and reading its id.
        items(state.items.size, ItemKeyAt({ (it as TrashEntry).id }, state.items)) { index -> row(this, index) }
        // Load-more appears only when the page has a next value, and it stays disabled while
        // requiresReload is set.
        if (state.page?.next != null) {
          item {
            OutlinedButton(
              onClick = controller::more,
              enabled = !state.busy && !state.requiresReload,
            ) { Text("さらに取得") }
          }
        }
        // The empty message appears only when idle with no error. After a batch that requires
        // reload, it points back to the results instead of claiming the trash is empty.
        if (state.items.isEmpty() && !state.busy && state.error == null) {
          item {
            Text(
              if (state.requiresReload) {
                "処理結果は上に表示しています。再読込で現在のゴミ箱を確認できます。"
              } else {
                "ゴミ箱は空です。"
              },
            )
          }
        }
      }
    }
  }
  // Any action other than "restore" is worded as a permanent delete. The selected count is read
  // when the dialog is composed.
  confirmation?.let { action ->
    AlertDialog(
      onDismissRequest = { confirmation = null },
      title = {
        Text(
          if (action == "restore") {
            "$selectedCount 件を復元"
          } else {
            "$selectedCount 件を完全に削除"
          },
        )
      },
      text = {
        Text(
          if (action == "restore") {
            "選択した $selectedCount 件を元の場所へ復元します。同名の項目を上書きしません。"
          } else {
            "選択した $selectedCount 件を完全に削除します。この操作は取り消せません。"
          },
        )
      },
      confirmButton = {
        Button(
          onClick = {
            confirmation = null
            controller.changeSelected(action)
          },
          modifier = Modifier.testTag("trash-confirm"),
        ) {
          // The confirm button closes the dialog before starting the change, so the action cannot
          // be confirmed twice from the same dialog.
          Text(if (action == "restore") "復元する" else "完全に削除する")
        }
      },
      dismissButton = {
        TextButton(onClick = { confirmation = null }) { Text("キャンセル") }
      },
    )
  }
}
