package jp.pelveno.caramel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow

// Parts of the AssignmentEditor screen: the assignment form with its connection
// list, the user status and role actions, and the scope selector.

@Composable private fun ColumnScope.assignmentEditorBody(
    draft: AssignmentDraft,
    user: AdminDirectoryUser?,
    muted: Color,
    connections: List<AdminConnection>,
    editable: Boolean,
    onDraft: (AssignmentDraft) -> Unit,
    showConnectionState: MutableState<Boolean>,
    connection: AdminConnection?,
) {
    var showConnection by showConnectionState
    Text(if (draft.scopeId == null) "新しい割当" else "割当を変更", style = MaterialTheme.typography.h6)
    if (user?.status == "pending") {
        Text("先に設定できます。本人確認が済むと、この割当が有効になります。", color = muted)
    }
    if (user?.status == "disabled") Text("利用停止中のため割り当てできません。", color = muted)
    if (connections.isEmpty()) Text("接続先のXdriveが設定されていません。", color = muted)
    // Connection buttons appear only when there are at least two connections, since a single
    // connection leaves nothing to choose.
    if (connections.size > 1) {
        connections.forEachIndexed { index, item ->
            val select = remember(onDraft, draft, item) {
                { onDraft(draft.copy(connectionId = item.connectionId)) }
            }
            OutlinedButton(
                onClick = select,
                enabled = editable,
            ) { connectionItemButton(item, connection, index) }
        }
    }
    AssignmentFields(draft, editable, onDraft)
    // The lambda reads and writes through the delegated state, so keying on the state object is
    // enough to keep the toggle current.
    val toggleConnection = remember(showConnectionState) {
        { showConnection = !showConnection }
    }
    TextButton(
        onClick = toggleConnection,
    ) { connectionToggleLabel(showConnection) }
    // When no connection is selected, the identifier line is shown with an empty value.
    if (showConnection) Text(
        "接続先: Xdrive\n識別子: ${connection?.connectionId.orEmpty()}",
        color = muted,
        style = MaterialTheme.typography.caption,
    )
}

private fun startRoleEdit(
    user: AdminDirectoryUser,
    role: MutableState<String?>,
    roleConfirm: MutableState<Boolean>,
    roleEdit: MutableState<Boolean>,
) {
    // Clearing the confirmation keeps an earlier confirmed edit from carrying over into a new role
    // edit.
    role.value = user.role; roleConfirm.value = false; roleEdit.value = true
}

private fun toggleLifecycleAction(user: AdminDirectoryUser, lifecycle: MutableState<String>) {
    lifecycle.value = if (user.status == "disabled") "enable" else "disable"
}

@Composable private fun FlowRowScope.roleActionsRow(
    busy: Boolean,
    user: AdminDirectoryUser,
    role: MutableState<String?>,
    roleConfirm: MutableState<Boolean>,
    roleEdit: MutableState<Boolean>,
    onInvitation: (String) -> Unit,
    lifecycle: MutableState<String>,
) {
    // Role editing needs both a role target and a current role, because the edit starts from
    // user.role.
    OutlinedButton(
        onClick = { startRoleEdit(user, role, roleConfirm, roleEdit) },
        enabled = !busy && user.roleTargetId != null && user.role != null,
        modifier = Modifier.testTag("manage-role-edit"),
    ) { }
    if (user.status == "pending") {
        OutlinedButton(
            onClick = { onInvitation(user.email) },
            enabled = !busy,
            modifier = Modifier.testTag("assignment-invitation"),
        ) { }
    }
    if (user.status != "pending") {
        OutlinedButton(
            onClick = { toggleLifecycleAction(user, lifecycle) },
            enabled = !busy && user.lifecycleVersion != null,
            modifier = Modifier.testTag("manage-lifecycle-status"),
        ) {
            // This label must follow the same rule as toggleLifecycleAction. Otherwise the button
            // would name the opposite of what a click sets.
            Text(userLifecycleLabel(if (user.status == "disabled") "enable" else "disable"))
        }
    }
    // Delete is offered for pending users too, while the enable or disable toggle is not. Both
    // require a lifecycle version.
    OutlinedButton(
        onClick = { lifecycle.value = "delete" },
        enabled = !busy && user.lifecycleVersion != null,
        modifier = Modifier.testTag("manage-lifecycle-delete"),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colors.error),
    ) { }
}

@Composable private fun RowScope.scopeSelectorLabel(
    currentScope: AdminDirectoryScope?,
    user: AdminDirectoryUser,
) {
    // Without a selected scope, the label distinguishes a user with no assignments from one who
    // only has to pick.
    Text(
        currentScope?.displayName
            ?: if (user.scopes.isEmpty()) "割当はありません" else "割当を選ぶ",
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
    Text(" ▾")
}

private fun chooseScope(
    scope: AdminDirectoryScope,
    user: AdminDirectoryUser,
    onDraft: (AssignmentDraft) -> Unit,
    scopeMenu: MutableState<Boolean>,
    editorReset: MutableState<Int>,
) {
    scopeMenu.value = false
    onDraft(assignmentDraft(user, scope))
    // Bumping the counter comes after the new draft, so anything keyed on it starts over with that
    // draft. The menu is closed first, so it does not stay open over the reset form.
    editorReset.value++
}
