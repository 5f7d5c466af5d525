package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.DropdownMenu
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * History bar: 一覧 / 再開 / 現セッション削除, plus the save-state line.
 */
@Composable
fun AiHistoryBar(state: AiState, controller: PersonalAiController) {
    // Plain remember, not rememberSaveable, so the menu and dialog flags reset after a
    // configuration change.
    val historyOpen = remember { mutableStateOf(false) }
    val delete = remember { mutableStateOf(false) }
    // Held outside the DropdownMenu so the count survives closing and reopening the menu; it
    // starts at 20.
    val shown = remember { mutableStateOf(20) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The Box gives the DropdownMenu its anchor, so it opens at the 履歴 button.
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = { setHistoryOpen(historyOpen, true) },
                    enabled = !state.busy,
                ) {
                    Text("履歴")
                }
                DropdownMenu(
                    expanded = isHistoryOpen(historyOpen),
                    onDismissRequest = { setHistoryOpen(historyOpen, false) },
                ) {
                    // this is the menu's ColumnScope, passed so the helper can emit items into the
                    // menu.
                    HistoryMenuContent(state, shown, controller, historyOpen, this)
                }
            }
            // While a save error is shown, a fresh conversation starts only through the error
            // row's discard button.
            TextButton(
                onClick = { controller.newConversation() },
                enabled = !state.busy && state.historyError.isEmpty(),
            ) {
                Text("新規")
            }
            // Without a sessionId there is nothing stored to delete.
            TextButton(
                onClick = { setDeleteOpen(delete, true) },
                enabled = !state.busy && state.sessionId.isNotEmpty(),
            ) {
                Text("この会話を削除")
            }
        }
        if (state.historyError.isNotEmpty()) {
            Text(state.historyError, color = MaterialTheme.colors.error)
            Row(horizontalArrangement = Arrangement.Start) {
                TextButton(
                    onClick = { controller.retrySave() },
                    enabled = !state.busy,
                ) { Text("再試行") }
                TextButton(
                    onClick = { controller.newConversation(discard = true) },
                    enabled = !state.busy,
                ) { Text("別の会話を開く") }
            }
        } else {
            Text(
                if (state.savedAt != null) "この端末に暗号化して保存済み" else "この端末の会話",
                style = MaterialTheme.typography.caption,
            )
        }
    }

    if (isDeleteOpen(delete)) {
        AlertDialog(
            onDismissRequest = { setDeleteOpen(delete, false) },
            confirmButton = { DeleteConfirmButton(controller, delete) },
            dismissButton = { DeleteCancelButton(delete) },
            title = { Text("この会話を削除しますか?") },
            text = { Text("この端末に保存された会話が削除されます。") },
        )
    }
}

@Composable
private fun DeleteConfirmButton(
    controller: PersonalAiController,
    delete: MutableState<Boolean>,
) {
    val dangerColors = ButtonDefaults.buttonColors(
        backgroundColor = MaterialTheme.colors.error,
        contentColor = MaterialTheme.colors.onError,
    )
    // The flag is cleared before the delete call, so the dialog closes even if
    // deleteCurrentSession throws.
    Button(
        onClick = {
            setDeleteOpen(delete, false)
            controller.deleteCurrentSession()
        },
        colors = dangerColors,
    ) { Text("削除") }
}

@Composable
private fun DeleteCancelButton(delete: MutableState<Boolean>) {
    TextButton(onClick = { setDeleteOpen(delete, false) }) { Text("やめる") }
}
