package jp.pelveno.caramel

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.text.take

@Composable
private fun callAssignmentEditor(
    directory: AdminDirectory,
    connections: List<GroupWorkspaceConnection>,
    draft: AssignmentDraft,
    busy: Boolean,
    message: String,
    canSave: Boolean,
    onDraft: (AssignmentDraft) -> Unit,
    onReload: () -> Unit,
    onRevoke: (String) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onInvitation: (String) -> Unit,
    onRoleChange: (String, String) -> Unit,
    onLifecycle: (String, String) -> Unit
) = AssignmentEditor(
    directory = directory,
    connections = connections,
    draft = draft,
    busy = busy,
    message = message,
    canSave = canSave,
    onDraft = onDraft,
    onReload = onReload,
    onRevoke = onRevoke,
    onSave = onSave,
    onClose = onClose,
    onInvitation = onInvitation,
    onRoleChange = onRoleChange,
    onLifecycle = onLifecycle
)

@Composable
private fun FlowRowScope.accessModeRow(
    draft: AssignmentDraft,
    enabled: Boolean,
    onDraft: (AssignmentDraft) -> Unit
) {
    listOf("read" to "閲覧のみ", "write" to "書込み可能").forEach { (value, label) ->
        val onClick = remember(onDraft, draft, value) {
            { onDraft(draft.copy(accessMode = value)) }
        }
        OutlinedButton(onClick = onClick, enabled = enabled) {
            // The selected mode is marked by comparing the stored string, so an accessMode other
            // than "read" or "write" leaves both buttons unmarked.
            Text("${if (draft.accessMode == value) "●" else "○"} $label")
        }
    }
}

@Composable
private fun callAssignmentFields(
    draft: AssignmentDraft,
    enabled: Boolean,
    onDraft: (AssignmentDraft) -> Unit
) {
    AssignmentFields(draft, enabled, onDraft)
}

private fun updateTitle(
    draft: AssignmentDraft,
    value: String,
    onDraft: (AssignmentDraft) -> Unit
) {
    // Truncates to the first 255 characters rather than rejecting longer input, so pasted text is
    // silently cut; e.g. a 300-character title is stored as its first 255 characters.
    onDraft(draft.copy(title = value.take(255)))
}

private fun updateNote(
    draft: AssignmentDraft,
    value: String,
    onDraft: (AssignmentDraft) -> Unit
) {
    // The note uses the same 255-character cap as the title.
    onDraft(draft.copy(note = value.take(255)))
}
