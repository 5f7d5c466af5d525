package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * 割当編集ダイアログの本文。ダイアログ側で保持する state と [controller] の操作を
 * [AssignmentEditor] のコールバックへ結び付ける。
 */
@Composable
private fun ManageUserDialogContent(
    directory: AdminDirectory,
    state: ScreenState,
    editorReady: Boolean,
    controller: DesktopController,
    onDismiss: () -> Unit,
    draftState: MutableState<AssignmentDraft>,
    submittedState: MutableState<AssignmentDraft>,
    pendingRevokeState: MutableState<AdminDirectoryScope?>,
    confirmState: MutableState<Boolean>,
    invitationEmailState: MutableState<String?>,
) {
    var draft by draftState
    var submitted by submittedState
    var pendingRevoke by pendingRevokeState
    var confirm by confirmState
    var invitationEmail by invitationEmailState

    val onDraftChange = remember { { editing: AssignmentDraft -> draft = editing } }
    val onResetSubmitted: () -> Unit = remember(controller) {
        {
            // Discards the prepared assignment in the controller first, then resets the local
            // copy, so the two never disagree about what was submitted.
            controller.discardPreparedAssignment()
            submitted = AssignmentDraft()
        }
    }
    val onRequestRevoke = remember { { scope: AdminDirectoryScope -> pendingRevoke = scope } }
    val onRequestConfirm = remember { { confirm = true } }
    val onInvite: (String) -> Unit = remember(controller) {
        { email: String ->
            invitationEmail = email
            // The email is stored before connecting, so the screen can show it while the account
            // connection is still pending. The invitation goes out only once the callback supplies
            // the connected account.
            controller.connectDocumentProvider { accountEmail -> controller.submitInvitation(accountEmail, email) }
        }
    }
    val onSubmitInvitation = remember(controller) { controller::submitInvitation }
    val onPrepareRevocation = remember(controller) { controller::prepareAdminRevocation }

    AssignmentEditor(
        state = directory,
        connections = state.adminConnections,
        draft = draft,
        busy = state.adminBusy,
        message = state.adminMessage,
        canWrite = editorReady,
        onDraftChange = onDraftChange,
        onResetSubmitted = onResetSubmitted,
        onRequestRevoke = onRequestRevoke,
        onRequestConfirm = onRequestConfirm,
        onDismiss = onDismiss,
        onInvite = onInvite,
        onSubmitInvitation = onSubmitInvitation,
        onPrepareRevocation = onPrepareRevocation,
    )
}

/** 招待送信成功の表示を消す。画面ローカルの招待メールアドレスを消し、controller 側の招待状態も消去する。 */
private fun clearInvitation(controller: DesktopController, invitationEmailState: MutableState<String?>) {
    // Clears the local address before the controller state, and both must be cleared, or the
    // success message stays on screen.
    invitationEmailState.value = null
    controller.clearInvitation()
}

@Composable
private fun ManageUserDialogTitle(draftState: MutableState<AssignmentDraft>) {
    // A null scopeId means the draft is not yet saved, so the title reads as adding rather than
    // changing.
    Text(if (draftState.value.scopeId == null) "割当を追加" else "割当を変更")
}

@Composable
private fun RowScope.ManageUserDialogButtonLabel(draftState: MutableState<AssignmentDraft>) {
    Text(if (draftState.value.scopeId == null) "割当を追加" else "変更を保存")
}

@Composable
private fun ManageUserDialogSaveButton(
    controller: DesktopController,
    connection: AdminConnection,
    editorReady: Boolean,
    confirmState: MutableState<Boolean>,
    draftState: MutableState<AssignmentDraft>,
    submittedState: MutableState<AssignmentDraft>,
) {
    // The lambda is remembered per controller and connection only, so it reads draftState.value
    // when clicked rather than when composed. A key on the draft itself would rebuild it on every
    // keystroke.
    val onSave = remember(controller, connection) {
        {
            // Closes the confirm prompt before the save starts, so a second click can't come from
            // that prompt while the save is running.
            confirmState.value = false
            // Records what was sent before the save finishes. If the save never calls back,
            // submitted still shows the attempted draft.
            submittedState.value = draftState.value
            controller.assignAdminUser(
                draftState.value.email,
                connection,
                draftState.value.targetUid,
                draftState.value.shownName,
                draftState.value.accessMode,
                draftState.value.scopeId,
            ) { savedScopeId ->
                // 保存されたスコープ ID をドラフトに反映する。
                draftState.value = draftState.value.copy(scopeId = savedScopeId)
                // Copies the draft again so that submitted carries the saved scopeId. A later save
                // then changes that scope instead of adding a new one.
                submittedState.value = draftState.value
            }
        }
    }
    Button(onClick = onSave, enabled = editorReady) {
        ManageUserDialogButtonLabel(draftState)
    }
}

@Composable
private fun ManageUserDialogCancelButton(confirmState: MutableState<Boolean>) {
    TextButton(onClick = remember { { confirmState.value = false } }) { Text("キャンセル") }
}
