package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Button
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SettingsTags(controller: DriveSettingsController, enabled: Boolean, confirm: (SettingConfirmation) -> Unit) {
    // Nothing is drawn until a page has loaded, so every field below can rely on page being
    // non-null.
    val page = controller.state.page ?: return
    // An empty selection means no record is chosen, so the form is in create mode.
    var selected by remember { mutableStateOf("") }
    // This is null both for an empty selection and for an id that no longer appears in the loaded
    // records, and either case is treated as creation.
    val current = page.records.firstOrNull { it["id"] == selected }
    // The form fields are re-seeded whenever the selection or the loaded snapshot changes.
    var name by remember(selected, page.snapshot) { mutableStateOf(current?.get("name").orEmpty()) }
    var level by remember(selected, page.snapshot) { mutableStateOf(current?.get("level") ?: "public") }
    Text("共通タグの作成・編集。公開は誰でも利用でき、制限付きは管理者が付与し、非表示は管理者だけに表示されます。")
    ResourceChooser(page.records, selected, !controller.state.busy) { selected = it }
    OutlinedTextField(
        name,
        { name = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("名前") },
        singleLine = true
    )
    // A linked map keeps the options in the order listed here.
    val options = linkedMapOf(
        "public" to "公開",
        "restricted" to "制限付き",
        "invisible" to "非表示"
    )
    SettingsSelect(level, options, enabled) { level = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = {
            confirm(
                SettingConfirmation(
                    if (current == null) "タグを作成" else "タグを更新",
                    "「${name}」の設定を保存します。"
                ) {
                    val action = if (current == null) "create" else "save"
                    val params = mapOf("name" to name, "level" to level)
                    // On create, the id passed is an empty string, while save sends the selected
                    // record's id.
                    controller.change(action, params, current?.get("id").orEmpty())
                }
            )
        }, enabled = enabled && name.isNotBlank()) {
            Text(if (current == null) "作成" else "保存")
        }
        TextButton({
            // Clearing the selection alone would not empty the fields when nothing was selected,
            // because the remember keys would not change, so name and level are also reset here.
            selected = ""
            name = ""
            level = "public"
        }, enabled = enabled) {
            Text("クリア")
        }
        if (current != null) {
            TextButton({
                confirm(
                    SettingConfirmation(
                        "タグを削除",
                        "「${current["name"]}」を削除します。ファイルに付いているこのタグも外れます。"
                    ) {
                        // getValue throws if the record lacks name or id, whereas the labels above
                        // fall back to empty text.
                        controller.change(
                            "delete",
                            mapOf("confirm_name" to current.getValue("name")),
                            current.getValue("id")
                        )
                    }
                )
            }, enabled = enabled) {
                Text("削除")
            }
        }
    }
}
