package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

@Composable
fun SettingsGroupFolders(
    controller: DriveSettingsController,
    enabled: Boolean,
    choose: (String, String, (ShareCandidate) -> Unit) -> Unit,
    confirm: (SettingConfirmation) -> Unit
) {
    var selected by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf(false) }
    var deleteName by remember { mutableStateOf("") }
    // Looked up again on each recomposition, so both buttons stay disabled while no folder's
    // folder_id equals selected.
    val item = controller.state.groupFolders.firstOrNull { it["folder_id"] == selected }

    Button(
        onClick = {
            choose("権限の管理者を追加", selected) { person ->
                confirm(
                    SettingConfirmation(
                        "権限の管理者を追加",
                        person.displayName + " がこのグループフォルダの詳細権限を変更できるようにします。"
                    ) {
                        // This runs only when the user accepts the confirmation, and it applies to
                        // the folder selected at that moment.
                        controller.change(
                            "manager_set",
                            mapOf("type" to person.type, "id" to person.id, "enabled" to "1"),
                            selected
                        )
                    }
                )
            }
        },
        enabled = enabled && item != null
    ) {
        Text("権限の管理者を追加")
    }

    Button(
        onClick = {
            deleteName = ""
            deleting = true
        },
        enabled = enabled && item != null
    ) {
        Text("削除")
    }

    // Deleting is only allowed once the folder name has been typed exactly
    if (deleting && item != null) {
        // The dialog also disappears when the selected folder is no longer in the list, since item
        // then becomes null.
        AlertDialog(
            onDismissRequest = { deleting = false },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("「${item["name"]}」と中のファイルを削除します。確認のためフォルダ名を入力してください。")
                    OutlinedTextField(
                        value = deleteName,
                        onValueChange = { deleteName = it },
                        label = { Text("フォルダ名") },
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = remember(controller) {
                        {
                            // The dialog is closed before the request is issued, so one press
                            // cannot leave it open for a second delete.
                            deleting = false
                            // The typed name is sent along with the request, and it equals the
                            // folder name because the button is only enabled on an exact match.
                            controller.change("delete", mapOf("confirm_name" to deleteName), selected)
                        }
                    },
                    enabled = deleteName == item["name"]
                ) {
                    Text("削除")
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting = false }) {
                    Text("キャンセル")
                }
            }
        )
    }
}
