package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun ManageUserDialogDetails(draft: MutableState<AssignmentDraft>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("利用者: ${draftOf(draft).email}")
        // The ID is shown trimmed, but the draft itself keeps the untrimmed value.
        Text("Xdrive ID: ${draftOf(draft).targetUid.trim()}")
        Text("表示名: ${draftOf(draft).shownName}")
        // Any access mode other than exactly "write" is shown as read-only.
        Text("権限: ${if (draftOf(draft).accessMode == "write") "書込み可能" else "閲覧のみ"}")
    }
}

private fun revokeSelected(
    user: AdminDirectoryUser?,
    revoke: MutableState<AdminDirectoryScope?>,
    controller: DesktopController,
    scope: AdminDirectoryScope,
    draft: MutableState<AssignmentDraft>,
    submitted: MutableState<AssignmentDraft?>,
) {
    // The confirmation is cleared before the null-user check, so the dialog closes even when no
    // user is selected and nothing is revoked.
    revoke.value = null
    val selected = user ?: return
    controller.revokeAdminAssignment(draftOf(draft).email, selected.accountId, scope.scopeId) {
        // If the revoked scope is the one being edited, reset the edited scope fields.
        if (draftOf(draft).scopeId == scope.scopeId) {
            // The reset restores the defaults: no scope, empty target and name, and "read" access.
            setDraft(draft, draftOf(draft).copy(scopeId = null, targetUid = "", shownName = "", accessMode = "read"))
        }
        // The submitted draft is cleared on every successful revoke, not only when the edited
        // scope matched.
        submitted.value = null
    }
}

@Composable
private fun RevokeButton(
    user: AdminDirectoryUser?,
    controller: DesktopController,
    scope: AdminDirectoryScope,
    state: ScreenState,
    revoke: MutableState<AdminDirectoryScope?>,
    draft: MutableState<AssignmentDraft>,
    submitted: MutableState<AssignmentDraft?>,
) {
    // The lambda is keyed only on user, controller and scope; the MutableState holders are read
    // through at call time, so their current values are used.
    val onClick = remember(user, controller, scope) { { revokeSelected(user, revoke, controller, scope, draft, submitted) } }
    // Revoking is allowed only for users whose status is "registered" or "pending", and never
    // while an admin operation is running; a null user disables the button.
    Button(onClick = onClick, enabled = !state.adminBusy && user?.status in setOf("registered", "pending")) {
        RevokeButtonLabel()
    }
}

@Composable
private fun DismissRevokeButton(revoke: MutableState<AdminDirectoryScope?>) {
    val onClick = remember { { revoke.value = null } }
    TextButton(onClick = onClick) {
        CancelButtonLabel()
    }
}

@Composable
private fun RevokeConfirmText(
    scope: AdminDirectoryScope,
    draft: MutableState<AssignmentDraft>,
) {
    Text("${draftOf(draft).email} の「${scope.displayName}」（${scope.targetUid}）を解除します。")
}

@Composable
private fun AssignmentDialogContent(content: @Composable () -> Unit) {
    content()
}

@Composable
private fun AssignmentDialogSurface(width: Dp, height: Dp, content: @Composable () -> Unit) {
    // The requested size is clamped to fixed bounds before the surface is laid out.
    Surface(
        modifier =
            Modifier
                .size(width.coerceIn(280.dp, 1440.dp), height.coerceIn(280.dp, 960.dp))
                .testTag("assignment-dialog"),
        shape = RoundedCornerShape(12.dp),
    ) {
        AssignmentDialogContent(content)
    }
}
