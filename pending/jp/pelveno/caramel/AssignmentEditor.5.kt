package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Leaves the confirmation step first; outside of it, closes the role editor.
@Composable
private fun RoleConfirmButton(
    roleConfirm: MutableState<Boolean>,
    roleEdit: MutableState<Boolean>,
    busy: Boolean
) {
    TextButton(
        onClick = onClick@{
            // The first click from the confirmation step only returns to role selection, and the
            // editor stays open; a later click closes it.
            if (isRoleConfirm(roleConfirm)) {
                setRoleConfirm(roleConfirm, false)
                return@onClick
            }
            setRoleEdit(roleEdit, false)
        },
        enabled = !busy
    ) {
        AssignmentEditorButtonLabel()
    }
}

@Composable
private fun RoleConfirmLabel(roleConfirm: MutableState<Boolean>) {
    Text(if (isRoleConfirm(roleConfirm)) "役割の変更を確認" else "役割を変更")
}

@Composable
private fun UserRoleItem(
    user: AdminDirectoryUser,
    roleConfirm: MutableState<Boolean>,
    role: MutableState<String>,
    busy: Boolean
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(user.email)
        if (isRoleConfirm(roleConfirm)) {
            // The confirmation step shows the stored role and the pending choice side by side, as
            // in "利用者 → 管理者".
            Text("${roleLabel(user.role)} → ${roleLabel(assignmentEditorRole(role))}")
        } else {
            Text("現在の役割：${roleLabel(user.role)}")
            // Each option's value is compared with the editor state to mark the selection, and it
            // also names the test tag, so "user" and "admin" must stay as written.
            listOf("user" to "利用者", "admin" to "管理者").forEach { (value, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = assignmentEditorRole(role) == value,
                        onClick = { setAssignmentEditorRole(role, value) },
                        modifier = Modifier.testTag("manage-role-$value"),
                        enabled = !busy
                    )
                    Text(label)
                }
            }
            Text("管理者は、人の登録とドライブの割当ができます。")
        }
    }
}
