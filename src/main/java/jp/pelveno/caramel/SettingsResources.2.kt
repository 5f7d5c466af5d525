package jp.pelveno.caramel

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// The resource chooser: a filter field above a scrollable list of buttons, one per record whose name
// matches the filter.
@Composable
private fun ResourceChooser(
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
