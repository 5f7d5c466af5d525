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
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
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

// The resource chooser: a filter field above a scrollable list of buttons, one per record whose name
// matches the filter.
@Composable
internal fun ResourceChooser(
    records: List<Map<String, String>>,
    selected: String?,
    enabled: Boolean,
    onChoose: (String) -> Unit,
) {
    // The filter text lives in this composition, so it stays while the records change and resets
    // when the chooser leaves the screen.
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
        // This message shows only when there are no records at all. A filter that matches nothing
        // leaves the list blank instead.
        if (records.isEmpty()) Text("まだ登録されていません。")
        // An empty filter matches every record, because every string contains "". Matching ignores
        // case, and a record without "name" is matched as an empty name.
        val shown = records.filter { it["name"].orEmpty().contains(filter, ignoreCase = true) }
        shown.forEach { item ->
            TextButton(onClick = { onChoose(item.getValue("id")) }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
                // 選択中の項目は chevron を ▶(黒)→▼(赤)へ回転させて示す。
                val isSelected = item["id"] == selected
                // Rotating the right-pointing chevron by 90 degrees turns it to point down, and
                // the change is animated rather than instant.
                val rotation by animateFloatAsState(targetValue = if (isSelected) 90f else 0f)
                Icon(
                    Icons.Filled.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.rotate(rotation),
                    tint = if (isSelected) Color(0xFFC62828) else Color(0xFF212121),
                )
                Spacer(Modifier.width(6.dp))
                // A missing "name" shows as an empty label.
                Text(item["name"].orEmpty())
            }
        }
    }
}

// A dropdown of the options (value to label); the button shows the chosen label, or the raw value
// when it is not among the options.
@Composable
fun SettingsSelect(value: String, options: Map<String, String>, enabled: Boolean, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ open = true }, enabled = enabled) { Text(options[value] ?: value) }
        DropdownMenu(open, { open = false }) {
            options.forEach { (key, label) -> DropdownMenuItem({ open = false; onSelect(key) }) { Text(label) } }
        }
    }
}

// Permission bits of a group folder for a group.
object FolderPermissions {
    val labels = linkedMapOf(1 to "閲覧", 2 to "編集", 4 to "作成", 8 to "削除", 16 to "共有")
    // A newly added group gets every bit.
    const val NORMAL = 31
}

// One checkbox per permission bit.
@Composable
fun SettingsPermissions(permissions: Int, enabled: Boolean, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        FolderPermissions.labels.forEach { (bit, label) ->
            Checkbox(permissions and bit != 0, { onChange(if (it) permissions or bit else permissions and bit.inv()) }, enabled = enabled)
            Text(label)
        }
    }
}

// Byte counts in 1024 steps, e.g. 1536 is "1.5 KB".
fun settingsBytes(bytes: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    return if (unit == 0) "$bytes B" else String.format(java.util.Locale.ROOT, "%.1f %s", value, units[unit])
}
