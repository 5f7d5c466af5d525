package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A person or group picker asked for by a section: groups only or not, the record id, and what to do with the pick. */
private class SettingsChoice(val groups: Boolean, val itemId: String, val pick: (ShareCandidate) -> Unit)

/** The drive settings: a section picker, the section's fields and the parts that Settings*.kt draw. */
@Composable
fun DriveSettingsDialog(controller: DriveSettingsController) {
    val state = controller.state
    if (!state.opened) return
    val page = state.page
    val enabled = !state.busy && page?.writable == true && !state.requiresReload
    var confirmation by remember { mutableStateOf<SettingConfirmation?>(null) }
    var choice by remember { mutableStateOf<SettingsChoice?>(null) }
    val confirm: (SettingConfirmation) -> Unit = { confirmation = it }
    SettingsModal(controller::dismiss) {
        SettingsModalContent("Xdriveの設定", {
            TextButton(controller::reload, enabled = !state.busy) { Text("再読込") }
            TextButton(controller::dismiss) { Text("閉じる") }
        }) {
            SettingsSelect(state.section, driveSettingsSections, !state.busy, controller::select)
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { Text(it, color = MaterialTheme.colors.error) }
            state.notice?.let { Text(it) }
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (page != null) SettingsFields(controller, page, enabled)
                when (state.section) {
                    "security" -> SettingsSecurity(controller, enabled, confirm)
                    "profile", "theme" -> SettingsImages(controller, enabled, state.section, confirm)
                    "tags" -> SettingsTags(controller, enabled, confirm)
                    "groupfolders" -> SettingsGroupFolders(controller, enabled, { groups, itemId, pick -> choice = SettingsChoice(groups, itemId, pick) }, confirm)
                }
            }
        }
    }
    confirmation?.let { current ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            title = { Text(current.title) },
            text = { Text(current.message) },
            confirmButton = { Button({ confirmation = null; current.apply() }) { Text("実行") } },
            dismissButton = { TextButton({ confirmation = null }) { Text("キャンセル") } },
        )
    }
    choice?.let { current ->
        var query by remember(current) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { choice = null },
            title = { Text(if (current.groups) "グループを選ぶ" else "ユーザー・グループを選ぶ") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = { Text("検索") }, singleLine = true)
                        OutlinedButton({ controller.search(query, current.itemId) }, enabled = !state.busy) { Text("検索") }
                    }
                    state.candidates.filter { !current.groups || it.type == "group" }.forEach { candidate ->
                        TextButton({ choice = null; current.pick(candidate) }) { Text("${candidate.displayName}（${candidate.id}）") }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton({ choice = null }) { Text("閉じる") } },
        )
    }
}

/** The page's plain fields, edited together and saved with one "save" change. */
@Composable
private fun SettingsFields(controller: DriveSettingsController, page: DriveSettingsPage, enabled: Boolean) {
    if (page.fields.isEmpty()) return
    var values by remember(page.snapshot) { mutableStateOf(page.fields.associate { it.key to it.value }) }
    page.fields.forEach { field ->
        val value = values[field.key].orEmpty()
        val editable = enabled && field.editable
        val set = { next: String -> values = values + (field.key to next) }
        when {
            field.kind == "toggle" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(value == "true", { set(it.toString()) }, enabled = editable)
                Text(field.label)
            }
            field.choices.isNotEmpty() -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(field.label, Modifier.weight(1f))
                SettingsSelect(value, field.choices.associateWith { it }, editable, set)
            }
            field.kind == "permissions" -> {
                Text(field.label)
                SettingsPermissions(value.toIntOrNull() ?: 0, editable) { set(it.toString()) }
            }
            else -> OutlinedTextField(value, set, Modifier.fillMaxWidth(), enabled = editable, label = { Text(field.label) }, singleLine = field.kind != "multiline")
        }
        if (field.help.isNotBlank()) Text(field.help, style = MaterialTheme.typography.caption)
    }
    val changed = values.filter { (key, value) -> page.fields.first { it.key == key }.value != value }
    Button({ controller.change("save", changed) }, enabled = enabled && changed.isNotEmpty()) { Text("保存") }
    Divider()
}
