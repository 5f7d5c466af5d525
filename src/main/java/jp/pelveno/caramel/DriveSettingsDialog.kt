/*
 * Draws the drive settings dialog from the controller's current state and turns clicks into
 * controller calls such as select, reload, change and search. Section buttons pick what the
 * controller loads, and the loaded page shows its plain fields plus a view for its section. Those
 * section views do not open dialogs of their own. Instead they set two local states: a pending
 * confirmation, or a candidate picker with its callback. Both are drawn as extra modals after the
 * main one, and each clears its state before it acts.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** ドライブの設定: 左に区分、右に controller が読み込んだ区分の画面。 */
@Composable
fun DriveSettingsDialog(controller: DriveSettingsController) {
    val state = controller.state
    val palette = LocalCaramelPalette.current
    // Non-null while a section view waits for the user to confirm a change;
    // SettingConfirmationDialog clears it.
    var confirmation by remember { mutableStateOf<SettingConfirmation?>(null) }
    // The open candidate picker: the record it is for and what to do with the chosen candidate.
    var choosing by remember { mutableStateOf<Pair<String, (ShareCandidate) -> Unit>?>(null) }
    // Set with each picker request from the group folders view; when true the candidate list shows
    // only entries whose type is "group".
    var groupsOnly by remember { mutableStateOf(false) }
    val page = state.page
    // Edits are allowed only on a loaded, writable page while nothing is running and no reload is
    // pending; the flag is passed to every field and section view.
    val enabled = page != null && page.writable && !state.busy && !state.requiresReload
    SettingsModal(controller::dismiss) {
        SettingsModalContent("ドライブの設定", {
            TextButton(controller::reload, enabled = !state.busy) { Text("再読込") }
            TextButton(controller::dismiss) { Text("閉じる") }
        }) {
            Row(Modifier.weight(1f).fillMaxWidth()) {
                Column(Modifier.width(150.dp).verticalScroll(rememberScrollState())) {
                    driveSettingsSections.forEach { (section, label) ->
                        TextButton({ controller.select(section) }, enabled = !state.busy) {
                            Text(label, Modifier.fillMaxWidth(), color = if (section == state.section) palette.caramel else palette.ink)
                        }
                    }
                }
                Column(
                    Modifier.weight(1f).padding(start = 12.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    state.error?.let { Text(it, color = MaterialTheme.colors.error, maxLines = 3) }
                    state.notice?.let { Text(it, style = MaterialTheme.typography.caption) }
                    // Keying by section drops the state remembered by the previous section's
                    // views, so a newly selected section starts fresh.
                    if (page != null) key(page.section) {
                        if (page.fields.isNotEmpty()) SettingsFields(controller, page, enabled)
                        // A section missing from this list shows only its plain fields.
                        when (page.section) {
                            "profile", "theme" -> SettingsImages(controller, enabled, page.section) { confirmation = it }
                            "security" -> SettingsSecurity(controller, enabled) { confirmation = it }
                            "tags" -> SettingsTags(controller, enabled) { confirmation = it }
                            "groupfolders" -> SettingsGroupFolders(controller, enabled, { groups, itemId, pick -> groupsOnly = groups; choosing = itemId to pick }) { confirmation = it }
                        }
                    }
                }
            }
        }
    }
    choosing?.let { (itemId, pick) ->
        SettingsModal({ choosing = null }) {
            // The query lives inside the picker, so it is discarded when choosing returns to null
            // and the next picker opens with an empty field.
            var query by remember { mutableStateOf("") }
            SettingsModalContent("ユーザー・グループを検索", { TextButton({ choosing = null }) { Text("キャンセル") } }) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = { Text("名前・ID") }, singleLine = true)
                    // The search is tied to the item the picker was opened for; results come back
                    // through state.candidates.
                    Button({ controller.search(query, itemId) }, enabled = !state.busy) { Text("検索") }
                }
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    state.candidates.filter { !groupsOnly || it.type == "group" }.forEach { candidate ->
                        TextButton({ choosing = null; pick(candidate) }, Modifier.fillMaxWidth()) {
                            Text("${candidate.displayName}（${if (candidate.type == "group") "グループ" else "ユーザー"}）", Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
    confirmation?.let { SettingConfirmationDialog(it) { confirmation = null } }
}

/** The page's plain fields; 保存 sends the changed ones with the "save" action. */
@Composable
private fun SettingsFields(controller: DriveSettingsController, page: DriveSettingsPage, enabled: Boolean) {
    // A mutable copy of the field values, rebuilt only when page.snapshot changes, so edits
    // survive recomposition but are replaced when a new snapshot loads.
    val values = remember(page.snapshot) { mutableStateMapOf(*page.fields.map { it.key to it.value }.toTypedArray()) }
    page.fields.forEach { field ->
        val editable = enabled && field.editable
        val value = values[field.key].orEmpty()
        // Branches are checked in order: a toggle field with choices still shows a checkbox, and a
        // text field is used only when no earlier case matches.
        when {
            field.kind == "toggle" -> Row(verticalAlignment = Alignment.CenterVertically) {
                // Checkbox values are stored as the strings "true" and "false"; any other stored
                // value shows as unchecked.
                Checkbox(value == "true", { values[field.key] = it.toString() }, enabled = editable)
                Text(field.label)
            }
            field.kind == "permissions" -> {
                Text(field.label)
                // A value that does not parse as an integer, including an empty one, is shown as
                // 0.
                SettingsPermissions(value.toIntOrNull() ?: 0, editable) { values[field.key] = it.toString() }
            }
            field.choices.isNotEmpty() -> {
                Text(field.label)
                // Each choice is both label and value; LinkedHashMap keeps the choices in their
                // listed order.
                SettingsSelect(value, LinkedHashMap(field.choices.associateWith { it }), editable) { values[field.key] = it }
            }
            else -> OutlinedTextField(value, { values[field.key] = it }, Modifier.fillMaxWidth(), enabled = editable, label = { Text(field.label) }, singleLine = field.kind != "multiline")
        }
        if (field.help.isNotEmpty()) Text(field.help, style = MaterialTheme.typography.caption, color = LocalCaramelPalette.current.muted)
    }
    // Example: fields a="1" and b="x", with b edited to "y", give {b: "y"}; editing b back to "x"
    // empties the map again.
    val changed = page.fields.filter { values[it.key] != it.value }.associate { it.key to values[it.key].orEmpty() }
    Button({ controller.change("save", changed) }, enabled = enabled && changed.isNotEmpty()) { Text("保存") }
}

/** The confirmation a settings or sharing view asks for before it runs a change. */
@Composable
internal fun SettingConfirmationDialog(confirmation: SettingConfirmation, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(confirmation.title) },
        text = { Text(confirmation.message) },
        confirmButton = { Button({ onClose(); confirmation.apply() }) { Text("実行") } },
        dismissButton = { TextButton(onClose) { Text("キャンセル") } },
    )
}
