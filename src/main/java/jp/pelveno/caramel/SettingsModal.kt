/*
 * Two composables make up the settings dialog. SettingsModal opens a Compose Dialog that calls
 * onClose when dismissed and draws whatever it is given. SettingsModalContent draws the card
 * itself: a title, a body that takes the leftover height, and a footer row of buttons aligned to
 * the right.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** 設定画面用のモーダルウィンドウ。 */
@Composable
fun SettingsModal(onClose: () -> Unit, content: @Composable () -> Unit) {
    // Turning off the platform default width lets the Surface's own width limits decide how wide
    // the dialog is.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) { content() }
}

/** モーダル枠。`buttons`（フッター右寄せ）と本体領域の `content`。 */
@Composable
fun SettingsModalContent(
    title: String,
    buttons: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The 24dp padding comes before the size limits, so it acts as an outer margin. On a
    // 1000dp-wide window the card is 600dp wide. On a 400dp-wide window it is 352dp wide.
    Surface(
        shape = MaterialTheme.shapes.medium,
        elevation = 16.dp,
        color = LocalCaramelPalette.current.paper,
        modifier = Modifier
            .padding(24.dp)
            .widthIn(max = 600.dp)
            .fillMaxWidth()
            .heightIn(max = 640.dp)
            .fillMaxHeight(),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(title, style = MaterialTheme.typography.h6, modifier = Modifier.testTag("settings-modal-title"))
            Spacer(Modifier.height(12.dp))
            Divider()
            // weight(1f) gives the body all the height left over, which keeps the footer at the
            // bottom of the card. The body does not scroll.
            Column(modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp)) { content() }
            Divider()
            // spacedBy with End puts the buttons at the right edge with 8dp gaps between them.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("settings-modal-footer"),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) { buttons() }
        }
    }
}
