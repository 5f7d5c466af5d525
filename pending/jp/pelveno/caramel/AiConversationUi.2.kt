package jp.pelveno.caramel

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// The AiInputTools composable lays out the attach, camera, voice and selection buttons,
// the chips for attached files and references, and the input error text.
@Composable
fun AiInputTools(state: AiState, controller: PersonalAiController) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Scrolls sideways so the buttons stay on one line instead of wrapping.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Attach and camera stay disabled once five attachments exist; references do not count
            // toward that limit, so the sixth file can never be added from here.
            TextButton(onClick = { controller.input("attach") }, enabled = !state.busy && state.attachments.size < 5) {
                Text("添付")
            }
            TextButton(onClick = { controller.input("camera") }, enabled = !state.busy && state.attachments.size < 5) {
                Text("撮影")
            }
            TextButton(onClick = { controller.input("voice") }, enabled = !state.busy) {
                Text("音声")
            }
            TextButton(onClick = controller::useSelection, enabled = !state.busy) {
                Text("選択")
            }
        }
        // The chip row is left out entirely when both lists are empty, so no blank scroll row
        // takes up space.
        if (state.attachments.isNotEmpty() || state.references.isNotEmpty())
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping a chip removes that item by id rather than opening it, and chips are locked
            // while busy like every other control.
            state.attachments.forEach { file ->
                OutlinedButton(
                    onClick = { controller.removeAttachment(file.id) },
                    enabled = !state.busy,
                ) {
                    Text(file.name, overflow = TextOverflow.Ellipsis)
                }
            }
            state.references.forEach { file ->
                OutlinedButton(
                    onClick = { controller.removeReference(file.id) },
                    enabled = !state.busy,
                ) {
                    Text(file.name, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Whitespace-only errors are treated as no error and hidden.
        if (state.inputError.isNotBlank()) {
            Text(
                state.inputError,
                color = MaterialTheme.colors.error,
                style = MaterialTheme.typography.caption,
            )
        }
    }
}
