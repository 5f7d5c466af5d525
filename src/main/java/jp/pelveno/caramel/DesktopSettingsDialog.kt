/*
 * Shows a settings dialog that edits a draft copy of the desktop preferences and writes it back
 * only on save. DesktopSettingsDialog wraps DesktopSettingsPanel in a Dialog. The panel seeds the
 * draft from runtime.preferences.options, with startup taken from runtime.startupEnabled(). Each
 * DesktopCheck row swaps the draft for a modified copy. Nothing is persisted until
 * runtime.save(draft) returns true, and the dialog closes whenever runtime.settingsOpen is set to
 * false.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun DesktopSettingsDialog(runtime: DesktopRuntime, controller: DesktopController) {
    // With usePlatformDefaultWidth off, the panel's own 92% width and 620dp cap decide its size
    // instead of the platform's default dialog width.
    Dialog(onDismissRequest = { runtime.settingsOpen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        DesktopSettingsPanel(runtime, controller)
    }
}

@Composable
fun DesktopSettingsPanel(runtime: DesktopRuntime, controller: DesktopController) {
    // remember has no keys, so the draft is built once when the panel enters composition, and
    // later changes to runtime.preferences do not reach it while it stays open.
    var draft by remember { mutableStateOf(runtime.preferences.options.copy(startup = runtime.startupEnabled())) }
    Surface(
        modifier = Modifier.fillMaxWidth(0.92f).widthIn(max = 620.dp).fillMaxHeight(0.94f),
        shape = MaterialTheme.shapes.medium,
        elevation = 12.dp,
    ) {
        Column(Modifier.padding(22.dp)) {
            Text("Caramelの設定", style = MaterialTheme.typography.h6)
            Spacer(Modifier.height(12.dp))
            Divider()
            // weight(1f) gives the scrolling list only the height left after the title and footer,
            // so the Cancel and Save buttons stay visible however long the options get.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Unchecking this also clears startup, so resident=true, startup=true becomes
                // false, false; checking it leaves startup as it was.
                DesktopCheck(
                    "ウィンドウを閉じてもタスクトレイに常駐",
                    draft.resident,
                    enabled = runtime.traySupported,
                ) {
                    // Startup launch only works while staying resident in the tray.
                    draft = draft.copy(resident = it, startup = draft.startup && it)
                }
                DesktopCheck(
                    "Windowsログイン時に起動",
                    draft.startup,
                    enabled = runtime.startupSupported && runtime.traySupported,
                ) {
                    // This is the reverse of the rule above: checking startup forces resident on,
                    // while unchecking it leaves resident unchanged.
                    draft = draft.copy(resident = draft.resident || it, startup = it)
                }
                Text(
                    if (isWindows()) {
                        "自動起動時は画面を開かず通知を受信します。ログイン情報をWindows本人用に暗号化して保存します。ログアウトすると削除します。"
                    } else {
                        "Mac版は起動ごとにGoogleでログインします。自動起動とログインの保持は現在準備中です。"
                    },
                    style = MaterialTheme.typography.caption,
                )
                if (!runtime.startupSupported) {
                    Text("スタートアップ設定はWindowsのインストール版で利用できます。", style = MaterialTheme.typography.caption)
                }
                Divider()
                DesktopCheck("ドライブの変更を通知", draft.notifications) {
                    draft = draft.copy(notifications = it)
                }
                Text(
                    "本人に割り当てられたすべてのドライブを約30秒ごとに確認します。",
                    style = MaterialTheme.typography.caption,
                )
                // Adds one row per notificationKinds entry and treats kinds as a set. While
                // notifications are off these rows are disabled, but their selections stay in the
                // draft and are saved as they stand.
                notificationKinds.forEach { (kind, label) ->
                    DesktopCheck(
                        label,
                        draft.kinds.contains(kind),
                        enabled = draft.notifications,
                    ) { draft = draft.copy(kinds = if (it) draft.kinds + kind else draft.kinds - kind) }
                }
                // Like the kind rows, this stays in the draft when notifications are off; it is
                // only greyed out.
                DesktopCheck("通知にファイル・フォルダ名を表示", draft.showNames, enabled = draft.notifications) { draft = draft.copy(showNames = it) }
                Text(
                    "Xdriveで記録・表示が有効な種類だけ届きます。自分の操作を含めるかもXdriveの個人通知設定で変更できます。",
                    style = MaterialTheme.typography.caption,
                )
                // The link appears only while controller.state.scope is non-null. It opens the
                // "activity" section and closes the dialog without saving, so any unsaved draft
                // edits are dropped.
                if (controller.state.scope != null) {
                    TextButton({
                        controller.driveSettings.openSection("activity")
                        runtime.settingsOpen = false
                    }, content = {
                        Text("活動の詳細、Slack・メール・ブラウザ通知先、スケジュールをXdriveで開く")
                    })
                }
                Text(controller.notifications.status, style = MaterialTheme.typography.caption)
                // Shows runtime.error only when it is non-null, below the notification status.
                runtime.error?.let { Text(it, color = MaterialTheme.colors.error) }
            }
            Divider()
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp).testTag("desktop-settings-footer"),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton({ runtime.settingsOpen = false }, content = { Text("キャンセル") })
                // If save returns false the dialog stays open, so the user's edits remain in the
                // draft for another attempt.
                Button({ if (runtime.save(draft)) runtime.settingsOpen = false }, content = { Text("保存") })
            }
        }
    }
}

/**
 * Renders a full-width row that toggles on click. The Checkbox gets no change callback, so the
 * row's clickable is the only input. When disabled, clicks are ignored and the label is drawn at
 * half alpha.
 */
@Composable
fun DesktopCheck(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onChange(!checked) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked, null, enabled = enabled)
        Spacer(Modifier.width(8.dp))
        Text(label, color = if (enabled) MaterialTheme.colors.onSurface else MaterialTheme.colors.onSurface.copy(alpha = 0.5f))
    }
}
