package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Group folder section of the settings screen: the record chooser, the folder
// name, quota and detailed-permission fields, the group and manager lists, and
// the delete dialog.
@Composable
fun SettingsGroupFolders(
    controller: DriveSettingsController,
    enabled: Boolean,
    choose: (Boolean, String, (ShareCandidate) -> Unit) -> Unit,
    confirm: (SettingConfirmation) -> Unit,
) {
    val page = controller.state.page ?: return
    var selected by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf(false) }
    var deleteName by remember { mutableStateOf("") }
    val records = page.records
    ResourceChooser(records, selected, !controller.state.busy) { selected = it }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            value = creating,
            onValueChange = { creating = it },
            label = { Text("新しいグループフォルダ名") },
            singleLine = true,
            enabled = enabled,
            modifier = Modifier.weight(1f)
        )
        // The field is cleared right after the request is sent, whatever the outcome.
        Button(
            onClick = {
                controller.change("create", mapOf("name" to creating))
                creating = ""
            },
            enabled = enabled && creating.isNotBlank()
        ) { Text("作成") }
    }
    Text("作成後にアクセスするグループを追加してください。", color = LocalCaramelPalette.current.muted, style = MaterialTheme.typography.caption)
    // Everything below needs a chosen record. With nothing selected, or an id no longer in the
    // page, only the chooser and create row are shown.
    val item = records.firstOrNull { it["id"] == selected } ?: return
    // These edits are remembered per selected record and page snapshot, so switching records or
    // loading a new snapshot discards unsaved edits and reloads the stored values.
    var name by remember(selected, page.snapshot) { mutableStateOf(item.getValue("name")) }
    var quota by remember(selected, page.snapshot) { mutableStateOf(item.getValue("quota")) }
    var acl by remember(selected, page.snapshot) { mutableStateOf(item["acl"] == "1") }
    Divider()
    Text(item.getValue("name"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.subtitle1)
    // A missing or non-numeric size is shown as zero bytes.
    val size = item["size"]?.toLongOrNull() ?: 0L
    Text("使用量：${settingsBytes(size)}", color = LocalCaramelPalette.current.muted)
    OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("フォルダ名") }, singleLine = true, enabled = enabled)
    Text("容量の上限")
    // The preset values are byte counts, for example 5 GB is 5 × 1024³ = 5368709120. The text
    // field below also accepts values not in this list.
    SettingsSelect(quota, linkedMapOf("-1" to "無制限", (1024L*1024*1024).toString() to "1 GB", (5L*1024*1024*1024).toString() to "5 GB", (10L*1024*1024*1024).toString() to "10 GB", (50L*1024*1024*1024).toString() to "50 GB", (100L*1024*1024*1024).toString() to "100 GB"), enabled, { quota = it })
    OutlinedTextField(quota, { quota = it }, modifier = Modifier.fillMaxWidth(), label = { Text("bytes") }, singleLine = true, enabled = enabled)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(acl, { acl = it }, enabled = enabled)
        Text("詳細なアクセス権限を有効にする")
    }
    // The stored acl flag is the string "1" for on, so the checkbox is compared after converting
    // it back to a Boolean.
    val changed = name != item["name"] || quota != item["quota"] || acl != (item["acl"] == "1")
    // Saving needs a change, a non-blank name and a quota that parses as a whole number of at
    // least -1. Minus one means unlimited, and every other value is a byte count.
    Button(
        onClick = {
            confirm(SettingConfirmation("フォルダ設定を保存", "「${item["name"]}」の名前・容量・詳細権限設定を変更します。詳細権限の切替は配下全体に適用され、保存済みルールの有効・無効も変わります。") {
                controller.change("save", mapOf("name" to name, "quota" to quota, "acl" to if (acl) "1" else "0"), selected)
            })
        },
        enabled = enabled && changed && name.isNotBlank() && quota.toLongOrNull()?.let { it >= -1 } == true
    ) { Text("フォルダ設定を保存") }
    Divider()
    Text("アクセスするグループ", fontWeight = FontWeight.Medium)
    // A missing or unparsable groups field is shown as no groups. Each value is read as an integer
    // permission set.
    val groups = runCatching { wireJson.parseToJsonElement(item["groups"] ?: "{}").jsonObject }.getOrDefault(JsonObject(emptyMap()))
    if (groups.isEmpty()) Text("アクセスするグループはありません。")
    groups.forEach { (group, raw) ->
        key(selected, group, page.snapshot) {
            val original = raw.jsonPrimitive.int
            var permissions by remember { mutableStateOf(original) }
            Column(Modifier.fillMaxWidth()) {
                Text(group)
                SettingsPermissions(permissions, enabled) { permissions = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { confirm(SettingConfirmation("グループの権限を保存", "「${item["name"]}」に対する「$group」の権限を変更します。") { controller.change("group_set", mapOf("group" to group, "permissions" to permissions.toString()), selected) }) },
                        enabled = enabled && permissions != original
                    ) { Text("グループ権限を保存") }
                    TextButton(
                        onClick = { confirm(SettingConfirmation("グループを外す", "「$group」から、このグループフォルダへのアクセスを外します。") { controller.change("group_remove", mapOf("group" to group), selected) }) },
                        enabled = enabled
                    ) { Text("外す") }
                }
            }
        }
    }
    // A newly added group always starts with normal permissions and can be changed afterwards in
    // its row.
    OutlinedButton(onClick = { choose(true, "") { candidate -> confirm(SettingConfirmation("アクセスグループを追加", "分類「${candidate.type}」のグループ「${candidate.id}」をこのグループフォルダへのアクセスに加えます。") { controller.change("group_add", mapOf("id" to candidate.id, "permissions" to FolderPermissions.NORMAL.toString()), selected) }) } }, enabled = enabled) { Text("グループを外部から追加") }
    Divider()
    Text("詳細権限を管理できる人", fontWeight = FontWeight.Medium)
    // A missing or unparsable manage field is shown as no managers. Each entry needs an id and a
    // type, and any type other than "user" is labelled as a group.
    val managers = runCatching { wireJson.parseToJsonElement(item["manage"] ?: "[]").jsonArray }.getOrDefault(JsonArray(emptyList()))
    if (managers.isEmpty()) Text("追加の管理者は指定されていません。")
    managers.forEach { raw ->
        val manager = raw.jsonObject
        val id = manager.getValue("id").jsonPrimitive.content
        val type = manager.getValue("type").jsonPrimitive.content
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$id（${if (type == "user") "ユーザー" else "グループ"}）", Modifier.weight(1f))
            // Removing a manager sends the same manager_set action used for adding, with enabled
            // set to "0".
            TextButton(onClick = { confirm(SettingConfirmation("権限の管理者を外す", "$id の詳細権限管理を解除します。") { controller.change("manager_set", mapOf("type" to type, "id" to id, "enabled" to "0"), selected) }) }, enabled = enabled) { Text("外す") }
        }
    }
    // The current record id goes to the chooser here, unlike the group picker, which passes an
    // empty string.
    OutlinedButton(onClick = { choose(false, selected) { candidate -> confirm(SettingConfirmation("権限管理者を追加", "分類「${candidate.type}」の${if (candidate.type == "user") "ユーザー" else "グループ"}「${candidate.id}」にこのフォルダの詳細権限管理を付与します。") { controller.change("manager_set", mapOf("type" to candidate.type, "id" to candidate.id, "enabled" to "1"), selected) }) } }, enabled = enabled) { Text("追加") }
    Divider()
    // Clearing the typed name on every open means an earlier confirmation cannot be reused.
    TextButton(onClick = { deleting = true; deleteName = "" }, enabled = enabled) { Text("このグループフォルダを削除") }
    if (deleting) {
        // Deletion is allowed only after the typed name exactly matches the record's stored name.
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text("グループフォルダを削除") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("「${item.getValue("name")}」を移動先なしで完全に削除します。")
                    Text("確認のため、対象フォルダ名を入力してください。")
                    OutlinedTextField(deleteName, { deleteName = it }, singleLine = true, label = { Text("対象フォルダ名") })
                }
            },
            confirmButton = { TextButton({ controller.change("delete", mapOf("name" to deleteName), selected); deleting = false }, enabled = deleteName == item["name"]) { Text("削除") } },
            dismissButton = { TextButton({ deleting = false }) { Text("キャンセル") } }
        )
    }
}
