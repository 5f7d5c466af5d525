package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.AssignmentEditorContent(
    user: AdminDirectoryUser?,
    muted: Color,
    onDraft: (AssignmentDraft) -> Unit,
    editable: Boolean,
    draft: AssignmentDraft,
    fields: @Composable ColumnScope.() -> Unit,
    busy: Boolean,
    role: MutableState<String>,
    roleConfirm: MutableState<String?>,
    roleEdit: MutableState<Boolean>,
    onInvitation: (AdminDirectoryUser) -> Unit,
    lifecycle: MutableState<String?>,
    onRevoke: (AdminDirectoryScope) -> Unit,
    scopeMenu: MutableState<Boolean>,
    editorReset: MutableState<Int>,
) {
    // With no selection only the prompt is shown, and none of the state arguments are read.
    if (user == null) {
        Text("一覧から利用者を選んでください。")
    } else {
        Column(Modifier.fillMaxWidth().testTag("assignment-selected-user")) {
            Text(
                text = user.displayName.ifBlank { user.email },
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = user.email,
                style = MaterialTheme.typography.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            val statusText = when (user.status) {
                "pending" -> "　本人確認待ち"
                "disabled" -> "　利用停止中"
                else -> ""
            }
            Text(
                text = "役割：${roleLabel(user.role)}$statusText",
                style = MaterialTheme.typography.caption,
            )
        }
        // 幅に応じて折り返す。
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FlowRowContent(busy, user, role, roleConfirm, roleEdit, onInvitation, lifecycle)
        }
        // The draft's scope is matched against the user's scopes. A null scopeId or a scope the
        // user no longer has gives null, which disables edit and revoke and hides the scope detail
        // line.
        val currentScope = user.scopes.firstOrNull { it.scopeId == draft.scopeId }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                OutlinedButton(
                    onClick = { scopeMenu.value = true },
                    modifier = Modifier.fillMaxWidth().testTag("assignment-scope-picker"),
                    enabled = !busy && user.scopes.isNotEmpty(),
                ) { ScopeButtonContent(currentScope, user) }
                DropdownMenu(
                    expanded = scopeMenu.value,
                    onDismissRequest = { scopeMenu.value = false },
                    modifier = Modifier.heightIn(max = 360.dp),
                ) { ScopeMenuItems(user, scopeMenu, onDraft, editorReset, draft) }
            }
            TextButton(
                onClick = { if (currentScope != null) {
                    onDraft(assignmentDraft(user, currentScope))
                    // Bumping the counter after setting the draft forces the keyed field block
                    // below to be recreated, clearing edits typed into the previous form.
                    editorReset.value += 1
                } },
                modifier = Modifier.testTag("assignment-edit"),
                enabled = editable && currentScope != null,
            ) { Text("内容を変更") }
            TextButton(
                onClick = { if (currentScope != null) onRevoke(currentScope) },
                modifier = Modifier.testTag("assignment-revoke"),
                enabled = editable && currentScope != null,
            ) { Text("割当を解除") }
        }
        if (currentScope != null) {
            // Any accessMode other than "write" is shown as read-only.
            val access = if (currentScope.accessMode == "write") "書込み可能" else "閲覧のみ"
            Text(
                "${currentScope.targetUid} / $access",
                color = muted,
                style = MaterialTheme.typography.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Pending users, who are still awaiting identity confirmation, get no add button. Other
        // statuses, including disabled, still show it.
        if (user.status != "pending") {
            TextButton(
                onClick = { onDraft(assignmentDraft(user, null)); editorReset.value += 1 },
                modifier = Modifier.testTag("assignment-add"),
                enabled = editable,
            ) { Text("支援対象を追加") }
        }
        Divider()
        // 利用者・対象・リセット回数が変わると入力欄を作り直す。
        key(user.email, draft.scopeId, editorReset.value) {
            AssignmentScroll(Modifier.weight(1f).fillMaxWidth(), "assignment-fields", fields)
        }
    }
}

@Composable
private fun RowScope.ConfirmButtonLabel(draft: AssignmentDraft) {
    Text(if (draft.scopeId == null) "追加内容を確認" else "変更内容を確認")
}
