/*
 * Renders the Compose settings sections for shared tags and group folders, along with the small
 * widgets they share: a filterable record chooser, a value-to-label dropdown, permission-bit
 * checkboxes and a byte formatter. Both sections read string-map records from
 * controller.state.page and keep the chosen record id in local state. They seed their form fields
 * from that record and re-seed them whenever the selection or page.snapshot changes. Every edit
 * ends in controller.change with an action name, a string parameter map and usually the record id.
 * Most edits are first wrapped in a SettingConfirmation and handed to the caller's confirm
 * callback, while folder creation and the typed-name folder delete call change directly.
 */
package jp.pelveno.caramel

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One form serves both create and edit. It is in create mode while current is null and in edit
 * mode once a record is chosen, and the action name and button labels switch on that.
 */
@Composable
fun SettingsTags(controller: DriveSettingsController, enabled: Boolean, confirm: (SettingConfirmation) -> Unit) {
    // Nothing is drawn until a page has loaded, and returning here also skips every remembered
    // state below.
    val page = controller.state.page ?: return
    // Holds the chosen record id; while it matches no record, current is null and the form creates
    // a new tag.
    var selected by remember { mutableStateOf("") }
    val current = page.records.firstOrNull { it["id"] == selected }
    // The form fields are re-seeded whenever the selection or the loaded snapshot changes.
    var name by remember(selected, page.snapshot) { mutableStateOf(current?.get("name").orEmpty()) }
    // A new tag, or a record without a level, starts as public.
    var level by remember(selected, page.snapshot) { mutableStateOf(current?.get("level") ?: "public") }
    Text("共通タグの作成・編集。公開は誰でも利用でき、制限付きは管理者が付与し、非表示は管理者だけに表示されます。")
    // The chooser is disabled while the controller is busy, separately from the enabled flag
    // passed in.
    ResourceChooser(page.records, selected, !controller.state.busy) { selected = it }
    OutlinedTextField(
        name,
        { name = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("名前") },
        singleLine = true
    )
    // linkedMapOf keeps insertion order, so the dropdown lists the levels in this order.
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
                    // In create mode current is null, so the id passed here is the empty string.
                    controller.change(action, params, current?.get("id").orEmpty())
                }
            )
        }, enabled = enabled && name.isNotBlank()) {
            Text(if (current == null) "作成" else "保存")
        }
        // Clear resets the fields by hand because when selected is already empty the remember keys
        // do not change and no re-seeding would happen.
        TextButton({
            selected = ""
            name = ""
            level = "public"
        }, enabled = enabled) {
            Text("クリア")
        }
        // Delete is offered only in edit mode, and current is smart-cast to non-null inside.
        if (current != null) {
            TextButton({
                confirm(
                    SettingConfirmation(
                        "タグを削除",
                        "「${current["name"]}」を削除します。ファイルに付いているこのタグも外れます。"
                    ) {
                        // confirm_name is taken from the stored record, not from the edited name
                        // field.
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

// The resource chooser: a filter field above a scrollable list of buttons, one per record whose name
// matches the filter.
@Composable
internal fun ResourceChooser(
    records: List<Map<String, String>>,
    selected: String?,
    enabled: Boolean,
    onChoose: (String) -> Unit,
) {
    // The filter text is local to the chooser and survives changes of selection.
    var filter by remember { mutableStateOf("") }
    OutlinedTextField(
        value = filter,
        onValueChange = { filter = it },
        label = { Text("リソースを検索") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // 候補リストは一定量だけ表示してスクロールできるようにする(一覧が延々と伸びるのを防ぐ)。
    // 高さは170dpまでとし、これを超えた分はスクロールで見る。
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 170.dp).verticalScroll(rememberScrollState()),
    ) {
        // This checks the unfiltered records, so a filter that matches nothing leaves an empty box
        // with no message.
        if (records.isEmpty()) Text("まだ登録されていません。")
        // Case-insensitive substring match on name: an empty filter matches every record, and a
        // record without a name matches only the empty filter.
        val shown = records.filter { it["name"].orEmpty().contains(filter, ignoreCase = true) }
        shown.forEach { item ->
            TextButton(onClick = { onChoose(item.getValue("id")) }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
                // 選択中の項目は chevron を ▶(黒)→▼(赤)へ回転させて示す。
                val isSelected = item["id"] == selected
                // Each item animates its own angle between 0 and 90 degrees whenever its selection
                // state flips.
                val rotation by animateFloatAsState(targetValue = if (isSelected) 90f else 0f)
                Icon(
                    Icons.Filled.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.rotate(rotation),
                    tint = if (isSelected) Color(0xFFC62828) else Color(0xFF212121),
                )
                Spacer(Modifier.width(6.dp))
                Text(item["name"].orEmpty())
            }
        }
    }
}

// A dropdown of the options (value to label); the button shows the chosen label, or the raw value
// when it is not among the options.
@Composable
fun SettingsSelect(value: String, options: Map<String, String>, enabled: Boolean, onSelect: (String) -> Unit) {
    // The open flag is local; choosing an item closes the menu before reporting the key.
    var open by remember { mutableStateOf(false) }
    Box {
        // A value found in options shows its label; a value missing from the map, such as a typed
        // "123", is shown raw.
        OutlinedButton({ open = true }, enabled = enabled) { Text(options[value] ?: value) }
        DropdownMenu(open, { open = false }) {
            options.forEach { (key, label) -> DropdownMenuItem({ open = false; onSelect(key) }) { Text(label) } }
        }
    }
}

// Permission bits of a group folder for a group.
object FolderPermissions {
    /**
     * Each key is a single bit, so a permission set is their OR; the checkboxes follow this order.
     */
    val labels = linkedMapOf(1 to "閲覧", 2 to "編集", 4 to "作成", 8 to "削除", 16 to "共有")
    // A newly added group gets every bit.
    const val NORMAL = 31
}

// One checkbox per permission bit.
@Composable
fun SettingsPermissions(permissions: Int, enabled: Boolean, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A box is checked when its bit is set, and toggling ORs the bit in or clears it with
        // bit.inv(). For example, 31 with the edit box (2) unchecked becomes 29.
        FolderPermissions.labels.forEach { (bit, label) ->
            Checkbox(permissions and bit != 0, { onChange(if (it) permissions or bit else permissions and bit.inv()) }, enabled = enabled)
            Text(label)
        }
    }
}

// Byte counts in 1024 steps, e.g. 1536 is "1.5 KB".
fun settingsBytes(bytes: Long): String {
    // Divides by 1024 until the value drops below 1024 or TB is reached, so larger sizes stay in
    // TB, e.g. "2048.0 TB".
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    // Below 1024, including zero and negatives, the exact count is printed. Otherwise one decimal
    // is printed under Locale.ROOT so the separator is a dot, e.g. 1048576 divides twice to "1.0
    // MB".
    return if (unit == 0) "$bytes B" else String.format(java.util.Locale.ROOT, "%.1f %s", value, units[unit])
}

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
    // Nothing is drawn until a page has loaded.
    val page = controller.state.page ?: return
    var selected by remember { mutableStateOf("") }
    // Holds the new folder name, which is cleared right after change is called, with no
    // confirmation step.
    var creating by remember { mutableStateOf("") }
    // Opens the typed-name delete dialog; deleteName must match the folder name before deletion is
    // allowed.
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
        Button(
            onClick = {
                controller.change("create", mapOf("name" to creating))
                creating = ""
            },
            enabled = enabled && creating.isNotBlank()
        ) { Text("作成") }
    }
    Text("作成後にアクセスするグループを追加してください。", color = LocalCaramelPalette.current.muted, style = MaterialTheme.typography.caption)
    // Everything below needs a selected record; with none, the section ends after the create row.
    val item = records.firstOrNull { it["id"] == selected } ?: return
    // getValue makes name and quota required keys of a folder record, and a missing key throws
    // instead of defaulting.
    var name by remember(selected, page.snapshot) { mutableStateOf(item.getValue("name")) }
    var quota by remember(selected, page.snapshot) { mutableStateOf(item.getValue("quota")) }
    // acl counts as on only when stored as the string "1".
    var acl by remember(selected, page.snapshot) { mutableStateOf(item["acl"] == "1") }
    Divider()
    Text(item.getValue("name"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.subtitle1)
    // A missing or unparsable size shows as 0 B.
    val size = item["size"]?.toLongOrNull() ?: 0L
    Text("使用量：${settingsBytes(size)}", color = LocalCaramelPalette.current.muted)
    OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("フォルダ名") }, singleLine = true, enabled = enabled)
    Text("容量の上限")
    // Presets are byte counts as decimal strings, e.g. 1 GB is 1073741824, and -1 is the unlimited
    // option. A quota typed below that matches no preset shows raw on this button.
    SettingsSelect(quota, linkedMapOf("-1" to "無制限", (1024L*1024*1024).toString() to "1 GB", (5L*1024*1024*1024).toString() to "5 GB", (10L*1024*1024*1024).toString() to "10 GB", (50L*1024*1024*1024).toString() to "50 GB", (100L*1024*1024*1024).toString() to "100 GB"), enabled, { quota = it })
    // The dropdown and this field edit the same quota string, so either can set it.
    OutlinedTextField(quota, { quota = it }, modifier = Modifier.fillMaxWidth(), label = { Text("bytes") }, singleLine = true, enabled = enabled)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(acl, { acl = it }, enabled = enabled)
        Text("詳細なアクセス権限を有効にする")
    }
    // Save stays disabled until some field differs from the stored record.
    val changed = name != item["name"] || quota != item["quota"] || acl != (item["acl"] == "1")
    // The quota must also parse as a Long of at least -1, so inputs like "-2" or "5GB" keep the
    // button disabled.
    Button(
        onClick = {
            confirm(SettingConfirmation("フォルダ設定を保存", "「${item["name"]}」の名前・容量・詳細権限設定を変更します。詳細権限の切替は配下全体に適用され、保存済みルールの有効・無効も変わります。") {
                // The checkbox is sent back as "1" or "0", matching how acl is read above.
                controller.change("save", mapOf("name" to name, "quota" to quota, "acl" to if (acl) "1" else "0"), selected)
            })
        },
        enabled = enabled && changed && name.isNotBlank() && quota.toLongOrNull()?.let { it >= -1 } == true
    ) { Text("フォルダ設定を保存") }
    Divider()
    Text("アクセスするグループ", fontWeight = FontWeight.Medium)
    // groups is a JSON object mapping group name to permission bits. Missing or unparsable JSON
    // falls back to an empty object.
    val groups = runCatching { wireJson.parseToJsonElement(item["groups"] ?: "{}").jsonObject }.getOrDefault(JsonObject(emptyMap()))
    if (groups.isEmpty()) Text("アクセスするグループはありません。")
    groups.forEach { (group, raw) ->
        key(selected, group, page.snapshot) {
            // original is the saved bit set; the row's save button stays disabled until the
            // checkboxes differ from it.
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
    // choose gets true and no id, and the picked group is added with FolderPermissions.NORMAL, so
    // it starts with all five bits set.
    OutlinedButton(onClick = { choose(true, "") { candidate -> confirm(SettingConfirmation("アクセスグループを追加", "分類「${candidate.type}」のグループ「${candidate.id}」をこのグループフォルダへのアクセスに加えます。") { controller.change("group_add", mapOf("id" to candidate.id, "permissions" to FolderPermissions.NORMAL.toString()), selected) }) } }, enabled = enabled) { Text("グループを外部から追加") }
    Divider()
    Text("詳細権限を管理できる人", fontWeight = FontWeight.Medium)
    // manage is a JSON array of objects with id and type; a parse failure leaves the list empty.
    val managers = runCatching { wireJson.parseToJsonElement(item["manage"] ?: "[]").jsonArray }.getOrDefault(JsonArray(emptyList()))
    if (managers.isEmpty()) Text("追加の管理者は指定されていません。")
    managers.forEach { raw ->
        val manager = raw.jsonObject
        val id = manager.getValue("id").jsonPrimitive.content
        val type = manager.getValue("type").jsonPrimitive.content
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any type other than user is labelled as a group.
            Text("$id（${if (type == "user") "ユーザー" else "グループ"}）", Modifier.weight(1f))
            // Removal uses manager_set with enabled "0", and the add button below uses the same
            // action with "1".
            TextButton(onClick = { confirm(SettingConfirmation("権限の管理者を外す", "$id の詳細権限管理を解除します。") { controller.change("manager_set", mapOf("type" to type, "id" to id, "enabled" to "0"), selected) }) }, enabled = enabled) { Text("外す") }
        }
    }
    // Unlike the group picker, choose here gets false and the selected folder id.
    OutlinedButton(onClick = { choose(false, selected) { candidate -> confirm(SettingConfirmation("権限管理者を追加", "分類「${candidate.type}」の${if (candidate.type == "user") "ユーザー" else "グループ"}「${candidate.id}」にこのフォルダの詳細権限管理を付与します。") { controller.change("manager_set", mapOf("type" to candidate.type, "id" to candidate.id, "enabled" to "1"), selected) }) } }, enabled = enabled) { Text("追加") }
    Divider()
    // Opening the dialog clears any previously typed name.
    TextButton(onClick = { deleting = true; deleteName = "" }, enabled = enabled) { Text("このグループフォルダを削除") }
    if (deleting) {
        // The delete button enables only when the typed text equals the stored name exactly. It
        // then calls change directly, without the confirm callback, and closes the dialog.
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
