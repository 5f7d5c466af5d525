package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Any action other than "disable" or "enable" is labelled as deletion, including an empty or
 * unknown string.
 */
internal fun userLifecycleLabel(action: String): String = when (action) {
    "disable" -> "利用を停止"
    "enable" -> "利用を再開"
    else -> "登録を削除"
}

/**
 * The fallback text matches the deletion label above, so both functions must treat the same
 * unknown actions as deletion.
 */
internal fun userLifecycleDescription(action: String): String = when (action) {
    "disable" -> "Caramelにログインできなくなります。ドライブの割当は残ります。"
    "enable" -> "Caramelの利用を再開します。本人がもう一度ログインすると使えます。"
    else -> "Caramelへの登録とドライブの割当を削除します。\nXdriveの利用者とファイルは削除しません。\nもう一度使うには、新しく登録してください。"
}

@Composable
internal fun AssignmentFields(draft: AssignmentDraft, enabled: Boolean, onDraft: (AssignmentDraft) -> Unit) {
    // The muted colour is 72% onSurface and is used for helper text under each field.
    val muted = MaterialTheme.colors.onSurface.copy(alpha = .72f)
    OutlinedTextField(draft.targetUid, { onDraft(draft.copy(targetUid = it)) }, Modifier.fillMaxWidth().testTag("assignment-target"), enabled = enabled, singleLine = true, label = { T("Xdrive ID") })
    Text("このIDがXdriveで見られる資料を共有します。", color = muted, style = MaterialTheme.typography.body2)
    OutlinedTextField(draft.displayName, { onDraft(draft.copy(displayName = it)) }, Modifier.fillMaxWidth().testTag("assignment-name"), enabled = enabled, singleLine = true, label = { T("表示名（任意）") })
    Text("空欄ならXdrive IDを表示します。", color = muted, style = MaterialTheme.typography.body2)
    Text("権限", fontWeight = FontWeight.SemiBold)
    FlowRow(Modifier.testTag("assignment-permission"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PermissionOption("管理者", "この教室の管理", "管理者", draft, enabled, onDraft)
        PermissionOption("講師", "フォルダへの新規投稿、ファイルの編集", "講師", draft, enabled, onDraft)
        PermissionOption("生徒", "読み取り専用", "生徒", draft, enabled, onDraft)
    }
}

@Composable
fun ManageUserDialog(controller: DesktopController) {
    val state = controller.state
    var draft by remember { mutableStateOf(AssignmentDraft()) }
    var submitted by remember { mutableStateOf<AssignmentDraft?>(null) }
    var confirm by remember { mutableStateOf(false) }
    var invitationEmail by remember { mutableStateOf("") }
    var revoke by remember { mutableStateOf<AdminDirectoryScope?>(null) }
    // Runs once per dialog composition. It clears the authentication notice before loading the
    // directory.
    LaunchedEffect(Unit) { controller.clearAuthenticationCommittedNotice(); controller.loadAdminDirectory() }
    // Once a submitted draft exists, any edit to the fields makes it stale, so the submission and
    // its notice are dropped. Keying on both values re-checks after every edit and after each new
    // submission.
    LaunchedEffect(draft, submitted) { if (submitted != null && draft != submitted) { submitted = null; controller.clearAssignmentNotice() } }
    ModalSheet({ controller.closeDialog() }, testTag = "manage-panel") {
        // While confirmation is pending the fields are disabled, so the draft cannot change under
        // the confirmation.
        AssignmentFields(draft, !confirm) { draft = it }
        // Refreshing also clears the submitted draft, so the check at line 57 stops tracking the
        // previous submission.
        LoadedAdminDirectory(state.transfer.adminDirectoryScope, revoke, onRefresh = { submitted = null; controller.loadAdminDirectory() }, onRevoke = { revoke = it })
        // 送信先を控えてから招待を再送する。
        CancelConfirmation(invitationEmail) { email -> invitationEmail = email; controller.recoverInvitation(email) }
        CancelButton({ controller.closeDialog() }, "完了")
    }
}

@Composable
fun AssignmentEditor(controller: DesktopController) {
    val state = controller.state
    var showPeople by remember { mutableStateOf(false) }
    var editorReset by remember { mutableStateOf(0) }
    var scopeMenu by remember { mutableStateOf(false) }
    var showConnection by remember { mutableStateOf(false) }
    var lifecycle by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("") }
    var roleEdit by remember { mutableStateOf(false) }
    var roleConfirm by remember { mutableStateOf(false) }
    val connectedEmail = state.web.connectedAdminEmail
    // A non-blank local role overrides the connected admin's role. The chosen code is kept even if
    // GlobalRole.fromCode returns null, but changeOwnRole is only called for a recognized code.
    // The confirm, edit and connection views are closed in the same step.
    edit(connectedEmail, role.ifBlank { state.web.connectedAdminRole }, { code -> role = code; GlobalRole.fromCode(code)?.let(controller::changeOwnRole); roleConfirm = false; roleEdit = false; showConnection = false }, {})
}
