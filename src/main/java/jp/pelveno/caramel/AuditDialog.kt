/*
 * Shows a dialog that lists audit log rows, with filter fields, paging, a JSON detail view for one
 * row and CSV export. AuditDialog sizes the dialog to the window and hands AuditContent an export
 * callback. AuditContent draws everything from AuditState and sends each user action to
 * AuditController; AuditChoice is the dropdown used for three of the filters. The composables only
 * read AuditState and do not write to it, so every change goes through a controller call and comes
 * back as new state. Export runs in order: controller.export supplies owner, file name and CSV
 * text; the callback asks for a path, checks ownership, confirms any overwrite, writes the file
 * and reports through controller.notice.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import java.io.File
import java.nio.file.Files

import javax.swing.JFileChooser
import javax.swing.JOptionPane

import kotlinx.serialization.json.JsonObject

@Composable
fun AuditDialog(state: AuditState, controller: AuditController) {
    // When the dialog is closed nothing is composed, so the local dropdown state in AuditChoice is
    // dropped too.
    if (!state.opened) return
    val density = LocalDensity.current
    val windowSize = LocalWindowInfo.current.containerSize
    // The window size is in pixels and is converted to dp, then 16dp of margin is taken from each
    // side and the result is clamped; for example, 1920px at density 2 gives 960dp, minus 32 is
    // 928dp, which is inside 280..1100, while a 300px window at density 1 gives 268dp, which is
    // raised to 280dp.
    val dialogWidth = (with(density) { windowSize.width.toDp() } - 32.dp).coerceIn(280.dp, 1100.dp)
    val dialogHeight = (with(density) { windowSize.height.toDp() } - 32.dp).coerceIn(200.dp, 900.dp)
    // The platform default width is turned off so the Surface size below takes effect, and a
    // dismiss request from outside the content uses the same action as the close button.
    Dialog(onDismissRequest = AuditDismissAction(controller), DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.size(dialogWidth, dialogHeight)) {
            AuditContent(
                state,
                controller,
                export = {
                    controller.export { owner, name, csv ->
                        val chooser = JFileChooser()
                        // The chooser starts with the name supplied by the controller.
                        chooser.selectedFile = File(name)
                        // If the chooser is cancelled, the callback returns without a notice.
                        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return@export
                        // Ownership is checked only after the modal chooser returns, so a save for
                        // an owner the controller no longer owns is dropped without writing and
                        // without a notice.
                        if (!controller.owns(owner)) return@export
                        val path = chooser.selectedFile.toPath()
                        // Confirmation is asked only when the file already exists; choosing cancel
                        // or closing the prompt stops the save.
                        if (
                            Files.exists(path) &&
                            JOptionPane.showConfirmDialog(
                                null,
                                "選んだCSVを上書きしますか？",
                                "CSVを保存",
                                JOptionPane.OK_CANCEL_OPTION,
                            ) != JOptionPane.OK_OPTION
                        ) {
                            return@export
                        }
                        // runCatching maps any failure from the write to the retry message, so the
                        // user always gets one of the two notices once the write is attempted.
                        controller.notice(
                            runCatching {
                                Files.writeString(path, csv)
                                "CSVを保存しました。"
                            }.getOrElse { "CSVを保存できませんでした。もう一度お試しください。" },
                        )
                    }
                },
            )
        }
    }
}

@Composable
fun AuditContent(state: AuditState, controller: AuditController, export: () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // A dialog can be as short as 200dp, so below 240dp the title is hidden and the padding
        // shrinks to give the list more room.
        val compact = maxHeight < 240.dp
        Column(Modifier.fillMaxSize().padding(if (compact) 8.dp else 16.dp), Arrangement.spacedBy(8.dp)) {
            if (!compact) Text(if (state.detail == null) "監査ログ" else "監査ログの詳細", fontWeight = FontWeight.Bold, fontSize = 20.sp)
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().testTag("audit-body")) {
                // The column count follows the body width: 800dp gives 3, 600dp gives 2 and 400dp
                // gives 1.
                val columns = when {
                    maxWidth >= 760.dp -> 3
                    maxWidth >= 480.dp -> 2
                    else -> 1
                }
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp)) {
            // When a row is selected, the filters and list are replaced by that row's JSON encoded
            // with auditJson, and the back button clears the selection with detail(null).
            state.detail?.let { detail ->
                SelectionContainer { Text(auditJson.encodeToString(JsonObject.serializer(), detail), Modifier.testTag("audit-detail")) }
                OutlinedButton(onClick = { controller.detail(null) }, modifier = Modifier.heightIn(min = 48.dp)) { Text("検索条件へ戻る") }
            } ?: run {
                Text("操作とアクセスの記録を90日間表示します。行を選ぶと詳細を確認できます。")
                // Fields are laid out in rows of `columns` entries, so with 3 columns a last chunk
                // holding one field is followed by two spacers.
                AUDIT_FIELDS.entries.chunked(columns).forEach { fields ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        fields.forEach { (key, label) ->
                            Column(Modifier.weight(1f), Arrangement.Top) {
                            // These three keys use fixed or state-supplied choices; every other
                            // key is a free text field whose value falls back to empty when it is
                            // missing from filters.
                            if (key == "action" || key == "severity" || key == "source") AuditChoice(key, label, state, controller)
                            else OutlinedTextField(
                                state.filters[key].orEmpty(),
                                { controller.edit(key, it) },
                                Modifier.fillMaxWidth().testTag("audit-filter-$key"),
                                !state.busy,
                                label = { Text(label) },
                                singleLine = true,
                            )
                            }
                        }
                        // The spacers keep the fields of a short last row at the same width as
                        // those in full rows.
                        repeat(columns - fields.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
                Text("日時は 年-月-日T時:分（端末の時刻）で入力してください。")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = AuditApplyAction(controller), enabled = !state.busy, modifier = Modifier.heightIn(min = 48.dp).testTag("audit-apply")) { Text("条件で検索") }
                    OutlinedButton(onClick = AuditResetFiltersAction(controller), enabled = !state.busy, modifier = Modifier.heightIn(min = 48.dp)) { Text("条件をクリア") }
                }
                Divider()
                // The "no results" text is hidden while busy, so it does not appear during a load.
                if (state.rows.isEmpty() && !state.busy) Text("一致する監査ログはありません。条件を変更して確認できます。")
                // The header appears only in the 3-column table layout, and its five titles line
                // up with the five cells of each row.
                if (columns == 3) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("日時・重要度", "操作・結果", "実行者", "対象", "操作元・IP").forEach { Text(it, Modifier.weight(1f), fontWeight = FontWeight.Bold) }
                }
                state.rows.forEach { row ->
                    if (columns == 3) Row(
                        Modifier.fillMaxWidth().clickable { controller.detail(row) }.padding(vertical = 12.dp).testTag("audit-row"),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each cell holds two lines; the source and IP are read from the row's
                        // context part, and a blank IP is shown as a dash.
                        listOf(
                            "${auditTime(row)}\n${auditSeverity(row)}",
                            "${row.auditText("action")}\n${auditResult(row)}",
                            auditActor(row),
                            auditTarget(row),
                            "${row.auditPart("context").auditText("source")}\n${row.auditPart("context").auditText("ip").ifBlank { "—" }}",
                        ).forEach { value -> Text(value, Modifier.weight(1f)) }
                    } else Column(
                        Modifier.fillMaxWidth().clickable { controller.detail(row) }.padding(vertical = 12.dp).testTag("audit-row"),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // In the stacked layout only a "critical" severity turns the summary line
                        // to the error color.
                        val severity = row.auditText("severity")
                        Text("${auditTime(row)}  ${auditSeverity(row)}  ${auditResult(row)}", fontWeight = FontWeight.SemiBold, color = if (severity == "critical") MaterialTheme.colors.error else MaterialTheme.colors.onSurface)
                        Text(row.auditText("action"), fontWeight = FontWeight.Bold)
                        Text("実行者：${auditActor(row)}")
                        Text("対象：${auditTarget(row)}")
                        Text("操作元：${row.auditPart("context").auditText("source")}  IP：${row.auditPart("context").auditText("ip").ifBlank { "—" }}")
                    }
                    Divider()
                }
                // A non-null cursor means more pages exist; more asks for the next page
                // rather than starting over.
                if (state.cursor != null) OutlinedButton(onClick = AuditMoreAction(controller), enabled = !state.busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("audit-more")) { Text("さらに表示") }
                // The count is the number of rows loaded so far, which grows with each "more"
                // page.
                if (state.rows.isNotEmpty()) Text("${state.rows.size}件を表示")
            }
                }
            }
            // The progress bar and message sit outside the scrolled area, so they stay visible
            // while the list scrolls.
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (state.message.isNotBlank()) Text(state.message, Modifier.testTag("audit-message"))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Export is disabled while busy, but close stays enabled.
                OutlinedButton(onClick = export, enabled = !state.busy, modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("audit-export")) { Text("CSVで書き出す") }
                TextButton(onClick = AuditDismissAction(controller), modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("audit-close")) { Text("閉じる") }
            }
        }
    }
}

@Composable
private fun AuditChoice(key: String, label: String, state: AuditState, controller: AuditController) {
    // Whether the menu is open is kept locally for each dropdown, not in AuditState.
    var opened by remember { mutableStateOf(false) }
    // An empty value stands for "all" in every list; action choices come from state.actions, each
    // used as both value and label.
    val options = when (key) {
        "action" -> listOf("" to "すべて") + state.actions.map { it to it }
        "severity" -> listOf("" to "すべて", "info" to "情報", "warn" to "警告", "critical" to "重大")
        else -> listOf("" to "すべて", "web" to "ブラウザー", "windows" to "Windows", "android" to "Android", "ai" to "AI", "system" to "システム")
    }
    Box {
        OutlinedButton(onClick = { opened = true }, enabled = !state.busy, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
            val value = state.filters[key].orEmpty()
            // A filter value that matches no option shows as an empty text after the label.
            val displayed = options.firstOrNull { it.first == value }?.second ?: ""
            Text("$label：$displayed")
        }
        DropdownMenu(opened, { opened = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(onClick = { opened = false; controller.edit(key, value) }) {
                    Text(text)
                }
            }
        }
    }
}
