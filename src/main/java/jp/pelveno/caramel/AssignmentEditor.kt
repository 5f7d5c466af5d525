/*
 * Renders a desktop Compose dialog where an administrator picks a directory user, edits that
 * user's Xdrive assignment (target ID, display name, access mode, connection), changes the user's
 * role and lifecycle status, and revokes assignments. ManageUserDialog owns the shared state
 * (draft, last submitted draft, confirm flag, pending revoke, invitation email) and passes it
 * through ManageUserDialogContent to AssignmentEditor, which keeps only UI state such as menus,
 * layout toggles and the role and lifecycle dialogs. Saving takes two steps: the editor's save
 * button only raises the confirm flag, and the confirm dialog's button calls the controller and
 * records the submitted draft. Every edit flows back up as a whole new AssignmentDraft through
 * onDraft, so the parent's draft is the one copy of the form's contents.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Builds a draft for the user's email from one scope, by default the first. A null scope gives
 * scopeId null, empty connection, target and name, and "read" access, which is the form for a new
 * assignment; for example, a user with no scopes yields AssignmentDraft(email, null, "", "", "",
 * "read").
 */
fun assignmentDraft(user: AdminDirectoryUser, scope: AdminDirectoryScope? = user.scopes.firstOrNull()) =
    AssignmentDraft(user.email, scope?.scopeId, scope?.connectionId.orEmpty(), scope?.targetUid.orEmpty(), scope?.displayName.orEmpty(), scope?.accessMode ?: "read")

@Composable
fun ManageUserDialog(state: ScreenState, controller: DesktopController, onClose: () -> Unit) {
    // The draft is shared with the editor through onDraftChange; every field edit replaces the
    // whole value here.
    val draft = remember { mutableStateOf(AssignmentDraft()) }
    // The draft last sent to the controller; while the current draft equals it, ready stays false,
    // which blocks a resend of the same values.
    val submitted = remember { mutableStateOf<AssignmentDraft?>(null) }
    // True while the save confirmation AlertDialog below should be shown.
    val confirm = remember { mutableStateOf(false) }
    // A non-null email opens InvitationRecoveryDialog for that address.
    val invitationEmail = remember { mutableStateOf<String?>(null) }
    // The scope awaiting revoke confirmation; null hides that dialog.
    val revoke = remember { mutableStateOf<AdminDirectoryScope?>(null) }
    val directory = state.adminDirectory
    // Looked up by the draft's email on every recomposition; null while the directory is not
    // loaded or when no item has that email.
    val user = directory?.items?.firstOrNull { it.email == readDraft(draft).email }
    // Falls back to the first connection when the draft's connectionId matches none, such as the
    // empty ID of a scope-less draft; it is null only when there are no connections at all.
    val connection = state.adminConnections.firstOrNull { it.connectionId == readDraft(draft).connectionId } ?: state.adminConnections.firstOrNull()
    // Keyed on Unit, so the directory is requested once when the dialog first enters composition.
    LaunchedEffect(Unit) { controller.loadAdminDirectory() }
    // Runs again each time a new directory value arrives, using the user that this composition
    // resolved. With no matching user it selects a default person; if the draft still points at a
    // scopeId that the user no longer has (for example, after a revoke), it switches to the user's
    // first scope.
    LaunchedEffect(directory) {
        if (user == null) {
            // Prefers the first registered user other than the signed-in profile and falls back to
            // the first item of any status.
            val first = directory?.items?.firstOrNull { it.status == "registered" && it.email != state.profile?.email }
                ?: directory?.items?.firstOrNull()
            // An empty or missing directory leaves the draft unchanged.
            if (first != null) writeDraft(draft, assignmentDraft(first))
        } else if (readDraft(draft).scopeId != null && user.scopes.none { it.scopeId == readDraft(draft).scopeId }) {
            writeDraft(draft, assignmentDraft(user))
        }
    }
    // Save is ready only for a registered or pending user with a resolved connection, a non-blank
    // target ID, no admin operation running, and a draft that differs from the last submitted one.
    // Example: right after a save, submitted equals draft, so ready is false until a field changes
    // or a reload clears submitted.
    val ready = (user?.status in setOf("registered", "pending")) && connection != null &&
        readDraft(draft).targetUid.isNotBlank() && !state.adminBusy && readDraft(draft) != readSubmitted(submitted)
    // The editor receives the computed ready flag as canSave.
    AssignmentDialog(onClose) {
        ManageUserDialogContent(
            directory, state, ready, controller, onClose, draft, submitted, revoke, confirm, invitationEmail
        )
    }
    // onRenew repeats the lookup with true as the second argument; closing clears both the local
    // email and the controller's invitation state.
    readInvitationEmail(invitationEmail)?.let { target ->
        InvitationRecoveryDialog(
            email = target, state = state, onRenew = { controller.recoverInvitation(target, true) },
            onClose = { clearInvitation(controller, invitationEmail) }
        )
    }
    // The confirm flag alone is not enough: if the user's status leaves registered or pending, or
    // no connection resolves, the dialog is hidden even while the flag stays true.
    if (readConfirm(confirm) && connection != null && user?.status in setOf("registered", "pending")) AlertDialog(
        onDismissRequest = { writeConfirm(confirm, false) }, confirmButton = {
            ManageUserDialogSaveButton(controller, connection, ready, confirm, draft, submitted)
        }, dismissButton = { ManageUserDialogCancelButton(confirm) },
        title = { ManageUserDialogTitle(draft) }, text = { ManageUserDialogDetails(draft) }
    )
    // The scope is captured when the revoke is requested, so the confirmation names that scope
    // even if the draft changes afterwards.
    readRevoke(revoke)?.let { scope ->
        AlertDialog(onDismissRequest = { writeRevoke(revoke, null) },
            confirmButton = {
                RevokeButton(
                    user, controller, scope, state, revoke, draft, submitted
                )
            },
            dismissButton = { DismissRevokeButton(revoke) },
            title = { Text("Revoke access") },
            text = { RevokeConfirmText(scope, draft) }
        )
    }
}

/** Modal host for assignment tools, sized to the window container minus 32dp in each dimension. */
@Composable
fun AssignmentDialog(onClose: () -> Unit, content: @Composable () -> Unit) {
    // containerSize is in pixels; it is converted with the current density before the margin is
    // removed.
    val size = LocalWindowInfo.current.containerSize
    val density = LocalDensity.current
    // Example: a 1280×800 px container at density 1 gives 1248×768 dp; AssignmentDialogSurface
    // then clamps this to its own bounds.
    val width = with(density) { size.width.toDp() } - 32.dp
    val height = with(density) { size.height.toDp() } - 32.dp
    // usePlatformDefaultWidth is off so the dialog is not held to the platform's default width and
    // can take the computed size.
    Dialog(
        onDismissRequest = onClose,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
            ),
    ) {
        // The full-size box centres the sized box inside the dialog window.
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(width, height),
            ) {
                AssignmentDialogSurface(width, height, content)
            }
        }
    }
}

/** Vertically scrolling column with a scrollbar on the right; tagged with [tag] and "[tag]-scroll". */
@Composable
private fun AssignmentScroll(modifier: Modifier, tag: String, content: @Composable ColumnScope.() -> Unit) {
    // The scroll state is remembered per call site; AccountPanelContent wraps its call in key, so
    // a key change starts the fields again at the top.
    val scroll = rememberScrollState()
    Box(modifier.testTag(tag)) {
        // The 14dp end padding keeps room for the scrollbar so it does not cover the content.
        Column(
            Modifier.fillMaxSize()
                .padding(end = 14.dp)
                .verticalScroll(scroll)
                .testTag("$tag-scroll"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
        }
        // The scrollbar reads the same state as the column, so it tracks the column's position.
        VerticalScrollbar(
            rememberScrollbarAdapter(scroll),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}

/**
 * Only "disable" and "enable" are matched; any other action, including "delete", gets the delete
 * label.
 */
internal fun userLifecycleLabel(action: String): String = when (action) {
    "disable" -> "利用を停止"
    "enable" -> "利用を再開"
    else -> "登録を削除"
}

/**
 * The same fallthrough as userLifecycleLabel: any action that is not "disable" or "enable" is
 * described as deletion.
 */
internal fun userLifecycleDescription(action: String): String = when (action) {
    "disable" -> "Caramelにログインできなくなります。ドライブの割当は残ります。"
    "enable" -> "Caramelの利用を再開します。本人がもう一度ログインすると使えます。"
    else -> "Caramelへの登録とドライブの割当を削除します。\nXdriveの利用者とファイルは削除しません。\nもう一度使うには、新しく登録してください。"
}

@Composable
internal fun AssignmentFields(draft: AssignmentDraft, enabled: Boolean, onDraft: (AssignmentDraft) -> Unit) {
    // 72% alpha of onSurface, the same muted tone that AssignmentEditor computes for hints.
    val muted = MaterialTheme.colors.onSurface.copy(alpha = .72f)
    OutlinedTextField(draft.targetUid, { onDraft(draft.copy(targetUid = it)) }, Modifier.fillMaxWidth().testTag("assignment-target"), enabled = enabled, singleLine = true, label = { FieldLabel("Xdrive ID") })
    Text("このIDがXdriveで見られる資料を共有します。", color = muted, style = MaterialTheme.typography.body2)
    OutlinedTextField(draft.displayName, { onDraft(draft.copy(displayName = it)) }, Modifier.fillMaxWidth().testTag("assignment-name"), enabled = enabled, singleLine = true, label = { FieldLabel("表示名（任意）") })
    Text("空欄ならXdrive IDを表示します。", color = muted, style = MaterialTheme.typography.body2)
    Text("権限", fontWeight = FontWeight.SemiBold)
    // The access choice is a row of buttons rather than radio buttons; see accessModeRow.
    FlowRow(Modifier.testTag("assignment-permission"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        accessModeRow(draft, enabled, onDraft)
    }
}

@Composable
private fun LifecycleConfirmButton(
    user: AdminDirectoryUser,
    action: String,
    busy: Boolean,
    lifecycle: MutableState<String?>,
    onLifecycle: (AdminDirectoryUser, String) -> Unit
) {
    // Clearing the lifecycle state before the callback closes the dialog whatever onLifecycle
    // does; "delete" is the one action drawn in the error colour.
    Button(
        onClick = {
            lifecycle.value = null
            onLifecycle(user, action)
        },
        modifier = Modifier.testTag("manage-lifecycle-confirm"),
        enabled = !busy,
        colors = if (action == "delete") {
            ButtonDefaults.buttonColors(
                backgroundColor = MaterialTheme.colors.error
            )
        } else {
            ButtonDefaults.buttonColors()
        }
    ) { Text(userLifecycleLabel(action)) }
}

@Composable
private fun LifecycleBackButton(
    busy: Boolean,
    lifecycle: MutableState<String?>
) {
    // Only clears the pending action; no callback runs.
    TextButton(
        onClick = { lifecycle.value = null },
        modifier = Modifier.testTag("manage-lifecycle-back"),
        enabled = !busy
    ) { Text("キャンセル") }
}

@Composable
private fun LifecycleLabel(action: String) {
    Text(userLifecycleLabel(action))
}

@Composable
private fun LifecycleDetails(
    user: AdminDirectoryUser,
    action: String
) {
    // The description can span several lines, so the body scrolls inside the AlertDialog.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A blank display name falls back to the email, so the email can appear twice.
        Text(user.displayName.ifBlank { user.email })
        Text(user.email)
        Text(userLifecycleDescription(action))
    }
}

@Composable
private fun RoleConfirmButton(
    user: AdminDirectoryUser,
    busy: Boolean,
    role: MutableState<String?>,
    roleConfirm: MutableState<Boolean>,
    roleEdit: MutableState<Boolean>,
    onRoleChange: (AdminDirectoryUser, String) -> Unit
) {
    // Enabled only when the selected role differs from the user's current role and nothing is
    // busy.
    Button(
        // The first click asks for confirmation, the second applies the role.
        onClick = {
            if (roleConfirm.value) {
                roleEdit.value = false
                roleConfirm.value = false
                // role is seeded from user.role by startRoleEdit, and that entry button needs a
                // non-null role, so it is set here; requireNotNull throws if it is not.
                onRoleChange(user, requireNotNull(role.value))
            } else {
                // The first click only switches to confirmation; nothing is sent.
                roleConfirm.value = true
            }
        },
        modifier = Modifier.testTag("manage-role-confirm"),
        enabled = !busy && role.value != user.role
    ) { Text(if (roleConfirm.value) "変更する" else "変更を確認") }
}

// Leaves the confirmation step first; outside of it, closes the role editor.
@Composable
private fun RoleBackButton(
    roleConfirm: MutableState<Boolean>,
    roleEdit: MutableState<Boolean>,
    busy: Boolean
) {
    TextButton(
        onClick = onClick@{
            // Returning here keeps the editor open, so one click steps back a single level.
            if (isRoleConfirm(roleConfirm)) {
                setRoleConfirm(roleConfirm, false)
                return@onClick
            }
            setRoleEdit(roleEdit, false)
        },
        enabled = !busy
    ) {
        CancelButtonLabel()
    }
}

@Composable
private fun RoleConfirmLabel(roleConfirm: MutableState<Boolean>) {
    // The title follows the same two-step state as RoleConfirmButton.
    Text(if (isRoleConfirm(roleConfirm)) "役割の変更を確認" else "役割を変更")
}

@Composable
private fun UserRoleItem(
    user: AdminDirectoryUser,
    roleConfirm: MutableState<Boolean>,
    role: MutableState<String?>,
    busy: Boolean
) {
    // In confirmation mode it shows "current → selected"; otherwise it shows radio choices for
    // "user" and "admin" with a note on what admins may do.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(user.email)
        if (isRoleConfirm(roleConfirm)) {
            // roleLabel receives the selected role, which can be null only if editing began
            // without startRoleEdit.
            Text("${roleLabel(user.role)} → ${roleLabel(assignmentEditorRole(role))}")
        } else {
            Text("現在の役割：${roleLabel(user.role)}")
            listOf("user" to "利用者", "admin" to "管理者").forEach { (value, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Selecting only updates the local role state; the change is applied by
                    // RoleConfirmButton.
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

@Composable
@Suppress("MaximumLineLength")
private fun ManagementRow(
  item: AdminDirectoryUser,
  selected: Boolean,
  enabled: Boolean,
  onClick: () -> Unit
) {
  // A selected row gets a 10% primary tint, and its prefix changes to a filled circle.
  OutlinedButton(
    onClick = onClick,
    modifier = Modifier.fillMaxWidth().testTag("assignment-person-${item.email}"),
    enabled = enabled,
    colors = ButtonDefaults.outlinedButtonColors(backgroundColor = if (selected) MaterialTheme.colors.primary.copy(alpha = 0.10f) else MaterialTheme.colors.surface)
  ) {
    Column(modifier = Modifier.fillMaxWidth()) {
      val prefix = if (selected) {
        "● "
      } else {
        "○ "
      }
      Text(
        text = prefix + item.displayName.ifBlank {
          item.email
        },
        fontWeight = FontWeight.SemiBold
      )
      Text(text = item.email, style = MaterialTheme.typography.caption)
      Text(text = "役割：${roleLabel(item.role)}", style = MaterialTheme.typography.caption)
      // A status line appears only for users who are not registered: pending users are split by
      // whether any scopes exist, and any other status is shown as suspended.
      if (item.status != "registered") {
        val state = if (item.status == "pending") {
          if (item.scopes.isEmpty()) {
            "招待中・割当未設定"
          } else {
            "招待中・割当設定済み"
          }
        } else {
          "利用停止中"
        }
        Text(text = state, style = MaterialTheme.typography.caption)
      }
    }
  }
}

@Composable
@Suppress("MaximumLineLength")
private fun UserPickerContent(directory: AdminDirectory?, busy: Boolean, muted: androidx.compose.ui.graphics.Color, draft: AssignmentDraft, onDraft: (AssignmentDraft) -> Unit, showPeople: MutableState<Boolean>) {
  // Shown only when loading has finished without a directory; while busy the header spinner stands
  // in for it.
  if (directory == null && !busy) {
    Text("一覧を取得できませんでした。更新してください。")
  }
  // An empty list and a truncated list are separate messages and can both appear along with the
  // rows.
  if (directory ?.items?.isEmpty() == true) {
    Text("先にユーザーを招待してください。")
  }
  if (directory ?.truncated == true) {
    Text("表示件数の上限に達しています。", color = muted)
  }
  // Picking a person replaces the draft with that user's first-scope draft and hides the list,
  // which in the narrow layout brings the account panel back.
  directory ?.items ?.forEach { item ->
    ManagementRow(item = item, selected = item.email == draft.email, enabled = !busy, onClick = {
        onDraft(assignmentDraft(item))
        showPeople.value = false
      })
  }
}

@Composable
private fun ManagementConnectionOption(item: AdminConnection, connection: AdminConnection?, index: Int, onClick: () -> Unit) {
  OutlinedButton(onClick = onClick) {
    Text((if (item == connection) "●" else "○") + " 接続 " + (index + 1))
  }
}

@Composable
private fun ManagementConnectionToggle(showConnection: MutableState<Boolean>) {
  TextButton(onClick = {
        showConnection.value = !showConnection.value
      }) {
    Text(
      if (showConnection.value) {
        "接続情報を閉じる"
      } else {
        "接続情報"
      }
    )
  }
}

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
    // Delegated to the editor's remembered state, so the open or closed toggle survives key resets
    // of the field group.
    var showConnection by showConnectionState
    // A null scopeId means the form creates a new assignment.
    Text(if (draft.scopeId == null) "新しい割当" else "割当を変更", style = MaterialTheme.typography.h6)
    if (user?.status == "pending") {
        Text("先に設定できます。本人確認が済むと、この割当が有効になります。", color = muted)
    }
    // A disabled user keeps the form visible, but editable is false, so the fields and buttons are
    // inactive.
    if (user?.status == "disabled") Text("利用停止中のため割り当てできません。", color = muted)
    if (connections.isEmpty()) Text("接続先のXdriveが設定されていません。", color = muted)
    // Connection buttons appear only with two or more connections; with one, the draft's
    // connection resolves to it through the fallback.
    if (connections.size > 1) {
        connections.forEachIndexed { index, item ->
            val select = remember(onDraft, draft, item) {
                { onDraft(draft.copy(connectionId = item.connectionId)) }
            }
            OutlinedButton(
                onClick = select,
                enabled = editable,
            ) { connectionItemLabel(item, connection, index) }
        }
    }
    AssignmentFields(draft, editable, onDraft)
    // Keyed on the state object; the delegated variable is read at click time, so each click flips
    // the current value.
    val toggleConnection = remember(showConnectionState) {
        { showConnection = !showConnection }
    }
    TextButton(
        onClick = toggleConnection,
    ) { connectionToggleLabel(showConnection) }
    // Shows the resolved connection's ID, or an empty string when none resolves.
    if (showConnection) Text(
        "接続先: Xdrive\n識別子: ${connection?.connectionId.orEmpty()}",
        color = muted,
        style = MaterialTheme.typography.caption,
    )
}

/**
 * Seeds the selection with the current role and starts outside confirmation, so each edit begins
 * with no change pending.
 */
private fun startRoleEdit(
    user: AdminDirectoryUser,
    role: MutableState<String?>,
    roleConfirm: MutableState<Boolean>,
    roleEdit: MutableState<Boolean>,
) {
    role.value = user.role; roleConfirm.value = false; roleEdit.value = true
}

/**
 * Only opens the lifecycle dialog with the opposite of the current status; nothing is sent until
 * it is confirmed.
 */
private fun toggleLifecycleAction(user: AdminDirectoryUser, lifecycle: MutableState<String?>) {
    lifecycle.value = if (user.status == "disabled") "enable" else "disable"
}

@Composable private fun FlowRowScope.roleActionsRow(
    busy: Boolean,
    user: AdminDirectoryUser,
    role: MutableState<String?>,
    roleConfirm: MutableState<Boolean>,
    roleEdit: MutableState<Boolean>,
    onInvitation: (String) -> Unit,
    lifecycle: MutableState<String?>,
) {
    // Role editing needs both roleTargetId and a current role; the second also guards the
    // requireNotNull in RoleConfirmButton.
    OutlinedButton(
        onClick = { startRoleEdit(user, role, roleConfirm, roleEdit) },
        enabled = !busy && user.roleTargetId != null && user.role != null,
        modifier = Modifier.testTag("manage-role-edit"),
    ) { Text("役割を変更") }
    // Pending users get the invitation-mail button in place of suspend or resume.
    if (user.status == "pending") {
        OutlinedButton(
            onClick = { onInvitation(user.email) },
            enabled = !busy,
            modifier = Modifier.testTag("assignment-invitation"),
        ) { Text("案内メールを確認") }
    }
    if (user.status != "pending") {
        OutlinedButton(
            onClick = { toggleLifecycleAction(user, lifecycle) },
            enabled = !busy && user.lifecycleVersion != null,
            modifier = Modifier.testTag("manage-lifecycle-status"),
        ) {
            Text(userLifecycleLabel(if (user.status == "disabled") "enable" else "disable"))
        }
    }
    // Deletion is offered for every status, pending included, but like suspend it needs a
    // lifecycleVersion.
    OutlinedButton(
        onClick = { lifecycle.value = "delete" },
        enabled = !busy && user.lifecycleVersion != null,
        modifier = Modifier.testTag("manage-lifecycle-delete"),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colors.error),
    ) { Text(userLifecycleLabel("delete")) }
}

@Composable private fun RowScope.scopeSelectorLabel(
    currentScope: AdminDirectoryScope?,
    user: AdminDirectoryUser,
) {
    // Shows the current scope's name; with none, the text depends on whether the user has any
    // scopes at all.
    Text(
        currentScope?.displayName
            ?: if (user.scopes.isEmpty()) "割当はありません" else "割当を選ぶ",
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
    Text(" ▾")
}

/**
 * Closes the menu, loads the chosen scope into the draft, and bumps editorReset so the keyed field
 * group is rebuilt with the new values.
 */
private fun chooseScope(
    scope: AdminDirectoryScope,
    user: AdminDirectoryUser,
    onDraft: (AssignmentDraft) -> Unit,
    scopeMenu: MutableState<Boolean>,
    editorReset: MutableState<Int>,
) {
    scopeMenu.value = false
    onDraft(assignmentDraft(user, scope))
    editorReset.value++
}

@Composable
fun ColumnScope.AccountPanelContent(
    user: AdminDirectoryUser?,
    muted: Color,
    onDraft: (AssignmentDraft) -> Unit,
    editable: Boolean,
    draft: AssignmentDraft,
    fields: @Composable ColumnScope.() -> Unit,
    busy: Boolean,
    role: MutableState<String?>,
    roleConfirm: MutableState<Boolean>,
    roleEdit: MutableState<Boolean>,
    onInvitation: (String) -> Unit,
    lifecycle: MutableState<String?>,
    onRevoke: (AdminDirectoryScope) -> Unit,
    scopeMenu: MutableState<Boolean>,
    editorReset: MutableState<Int>,
) {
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
            // The suffix starts with a full-width space and is empty for registered or unknown
            // statuses.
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
            roleActionsRow(busy, user, role, roleConfirm, roleEdit, onInvitation, lifecycle)
        }
        // The saved scope the draft is editing; null for a new-assignment draft or a scopeId the
        // user no longer has.
        val currentScope = user.scopes.firstOrNull { it.scopeId == draft.scopeId }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                // Disabled when the user has no scopes, so an empty menu cannot be opened.
                OutlinedButton(
                    onClick = { scopeMenu.value = true },
                    modifier = Modifier.fillMaxWidth().testTag("assignment-scope-picker"),
                    enabled = !busy && user.scopes.isNotEmpty(),
                ) { scopeSelectorLabel(currentScope, user) }
                DropdownMenu(
                    expanded = scopeMenu.value,
                    onDismissRequest = { scopeMenu.value = false },
                    modifier = Modifier.heightIn(max = 360.dp),
                ) { scopeMenuItems(user, scopeMenu, onDraft, editorReset, draft) }
            }
            // Reloads the saved scope's values into the draft, discarding unsaved edits, and bumps
            // editorReset to rebuild the fields.
            TextButton(
                onClick = { if (currentScope != null) {
                    onDraft(assignmentDraft(user, currentScope))
                    editorReset.value += 1
                } },
                modifier = Modifier.testTag("assignment-edit"),
                enabled = editable && currentScope != null,
            ) { Text("内容を変更") }
            // Only hands the scope to onRevoke; in ManageUserDialog that opens the confirmation
            // and does not revoke yet.
            TextButton(
                onClick = { if (currentScope != null) onRevoke(currentScope) },
                modifier = Modifier.testTag("assignment-revoke"),
                enabled = editable && currentScope != null,
            ) { Text("割当を解除") }
        }
        if (currentScope != null) {
            // Any access mode other than "write" is shown as read-only.
            val access = if (currentScope.accessMode == "write") "書込み可能" else "閲覧のみ"
            Text(
                "${currentScope.targetUid} / $access",
                color = muted,
                style = MaterialTheme.typography.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Hidden for pending users; assignmentDraft(user, null) keeps the email and clears the
        // scope fields, leaving the connection to the fallback.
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
            // weight(1f) gives the field group the height left below the panel's fixed rows.
            AssignmentScroll(Modifier.weight(1f).fillMaxWidth(), "assignment-fields", fields)
        }
    }
}

@Composable
private fun RowScope.ConfirmButtonLabel(draft: AssignmentDraft) {
    // Same scopeId rule as the form heading: null means add, otherwise change.
    Text(if (draft.scopeId == null) "追加内容を確認" else "変更内容を確認")
}

@Composable
private fun FlowRowScope.accessModeRow(
    draft: AssignmentDraft,
    enabled: Boolean,
    onDraft: (AssignmentDraft) -> Unit
) {
    // Keyed on draft, so each click copies the current draft with only accessMode replaced.
    listOf("read" to "閲覧のみ", "write" to "書込み可能").forEach { (value, label) ->
        val onClick = remember(onDraft, draft, value) {
            { onDraft(draft.copy(accessMode = value)) }
        }
        OutlinedButton(onClick = onClick, enabled = enabled) {
            // The filled circle marks the draft's current mode; a mode outside "read" and "write"
            // marks neither button.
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

/**
 * 割当編集ダイアログの本文。ダイアログ側で保持する state と [controller] の操作を
 * [AssignmentEditor] のコールバックへ結び付ける。
 */
@Composable
private fun ManageUserDialogContent(
    directory: AdminDirectory?,
    state: ScreenState,
    editorReady: Boolean,
    controller: DesktopController,
    onDismiss: () -> Unit,
    draftState: MutableState<AssignmentDraft>,
    submittedState: MutableState<AssignmentDraft?>,
    pendingRevokeState: MutableState<AdminDirectoryScope?>,
    confirmState: MutableState<Boolean>,
    invitationEmailState: MutableState<String?>,
) {
    // These delegate to the state objects owned by ManageUserDialog, so writes here are seen by
    // its ready check and dialogs.
    var draft by draftState
    var submitted by submittedState
    var pendingRevoke by pendingRevokeState
    var confirm by confirmState
    var invitationEmail by invitationEmailState

    // Remembered without keys: it writes through the delegate, and draftState is the same object
    // for the dialog's whole life.
    val onDraftChange = remember { { editing: AssignmentDraft -> draft = editing } }
    // Clearing submitted makes ready true again for an unchanged draft once the reload finishes.
    val onResetSubmitted: () -> Unit = remember(controller) {
        {
            // Reloads the directory and forgets the submitted draft, so an unchanged draft can be
            // saved again after a refresh.
            controller.loadAdminDirectory()
            submitted = null
        }
    }
    // Only records the scope; revokeSelected performs the revoke after confirmation.
    val onRequestRevoke = remember { { scope: AdminDirectoryScope -> pendingRevoke = scope } }
    // Opens the save confirmation; assignAdminUser is called only from ManageUserDialogSaveButton.
    val onRequestConfirm = remember { { confirm = true } }
    val onInvite: (String) -> Unit = remember(controller) {
        { email: String ->
            invitationEmail = email
            // The email is stored before the lookup, so the recovery dialog opens while the
            // invitation is still being looked up.
            controller.recoverInvitation(email)
        }
    }
    // Both changers are rebuilt only when the controller changes.
    val onRoleChange = remember(controller) { AdminUserRoleChanger(controller) }
    val onLifecycle = remember(controller) { AdminUserLifecycleChanger(controller) }

    AssignmentEditor(
        directory = directory,
        connections = state.adminConnections,
        draft = draft,
        busy = state.adminBusy,
        message = state.adminMessage,
        canSave = editorReady,
        onDraft = onDraftChange,
        onReload = onResetSubmitted,
        onRevoke = onRequestRevoke,
        onSave = onRequestConfirm,
        onClose = onDismiss,
        onInvitation = onInvite,
        onRoleChange = onRoleChange,
        onLifecycle = onLifecycle,
    )
}

/** 招待送信成功の表示を消す。画面ローカルの招待メールアドレスを消し、controller 側の招待状態も消去する。 */
private fun clearInvitation(controller: DesktopController, invitationEmailState: MutableState<String?>) {
    // The local email is cleared first, which closes InvitationRecoveryDialog, because its
    // presence is what shows it.
    invitationEmailState.value = null
    controller.clearInvitation()
}

@Composable
private fun ManageUserDialogTitle(draftState: MutableState<AssignmentDraft>) {
    // The scopeId is read from state when the title composes, so it follows the draft while the
    // dialog is open.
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
    submittedState: MutableState<AssignmentDraft?>,
) {
    // Keyed only on controller and connection; the draft is read from state at click time, so the
    // latest edits are sent. Setting submitted before the call makes ready false at once, which
    // blocks a second click.
    val onSave = remember(controller, connection) {
        {
            confirmState.value = false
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
                submittedState.value = draftState.value
            }
        }
    }
    // The button also rechecks ready, so it is disabled if the draft was resubmitted or something
    // became busy.
    Button(onClick = onSave, enabled = editorReady) {
        ManageUserDialogButtonLabel(draftState)
    }
}

@Composable
private fun ManageUserDialogCancelButton(confirmState: MutableState<Boolean>) {
    // Only closes the confirmation; the draft and submitted state are kept.
    TextButton(onClick = remember { { confirmState.value = false } }) { Text("キャンセル") }
}

@Composable
private fun ManageUserDialogDetails(draft: MutableState<AssignmentDraft>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("利用者: ${readDraft(draft).email}")
        // The target ID is shown trimmed, while the ready check only requires it not to be blank.
        Text("Xdrive ID: ${readDraft(draft).targetUid.trim()}")
        Text("表示名: ${readDraft(draft).shownName}")
        Text("権限: ${if (readDraft(draft).accessMode == "write") "書込み可能" else "閲覧のみ"}")
    }
}

/**
 * Clears the pending revoke first so the dialog closes even when no user is selected and nothing
 * is sent.
 */
private fun revokeSelected(
    user: AdminDirectoryUser?,
    revoke: MutableState<AdminDirectoryScope?>,
    controller: DesktopController,
    scope: AdminDirectoryScope,
    draft: MutableState<AssignmentDraft>,
    submitted: MutableState<AssignmentDraft?>,
) {
    revoke.value = null
    val selected = user ?: return
    // The draft's email and the selected user's accountId are sent together with the scope's ID.
    controller.revokeAdminAssignment(readDraft(draft).email, selected.accountId, scope.scopeId) {
        // If the revoked scope is the one being edited, reset the edited scope fields.
        if (readDraft(draft).scopeId == scope.scopeId) {
            // Email and connectionId are kept, so the form turns into a new-assignment draft for
            // the same person.
            writeDraft(draft, readDraft(draft).copy(scopeId = null, targetUid = "", displayName = "", accessMode = "read"))
        }
        // Clearing submitted lets the reset draft be saved even if it equals an earlier
        // submission.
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
    // The state objects are stable, so keying on user, controller and scope is enough to rebuild
    // the click handler.
    val onClick = remember(user, controller, scope) { { revokeSelected(user, revoke, controller, scope, draft, submitted) } }
    // Uses the same registered-or-pending rule as the save path.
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
    // Names the captured scope, not the draft's current scope.
    Text("${readDraft(draft).email} の「${scope.displayName}」（${scope.targetUid}）を解除します。")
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

@Composable
private fun ColumnScope.scopeMenuItems(
    user: AdminDirectoryUser,
    scopeMenu: MutableState<Boolean>,
    onDraft: (AssignmentDraft) -> Unit,
    editorReset: MutableState<Int>,
    draft: AssignmentDraft,
) { for (scope in user.scopes) {
    // Keyed on scope and user so each item's handler picks its own scope.
    val onClick = remember(scopeMenu, onDraft, user, scope) {
        { chooseScope(scope, user, onDraft, scopeMenu, editorReset) }
    }
    DropdownMenuItem(onClick, Modifier.testTag("assignment-scope-${scope.scopeId}")) {
        Column {
            // Mark the scope that the draft currently uses
            val prefix = if (scope.scopeId == draft.scopeId) "● " else ""
            Text("$prefix${scope.displayName}")
            Text(scope.targetUid, style = MaterialTheme.typography.caption)
        }
    }
} }

// Builds the body of the editor inside a width-aware box: the user list, the selection panel
// and the action buttons at the bottom.
@Composable
private fun BoxWithConstraintsScope.AssignmentEditorContent(
    status: String?,
    busy: Boolean,
    canCreate: Boolean,
    draft: AssignmentDraft,
    onReload: () -> Unit,
    onClose: () -> Unit,
    onSave: () -> Unit,
    accountPanel: @Composable ColumnScope.() -> Unit,
    userPicker: @Composable ColumnScope.() -> Unit,
    selectedUser: AdminDirectoryUser?,
    showingPeople: MutableState<Boolean>
) {
    // maxWidth comes from the BoxWithConstraints in AssignmentEditor; at 940dp or more the list
    // and the panel sit side by side.
    val wideLayout = maxWidth >= 940.dp
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "利用者の管理", style = MaterialTheme.typography.h6)
            // The spinner appears only while busy; reload is disabled at the same time.
            if (busy) {
                Spacer(Modifier.width(16.dp))
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onReload, enabled = !busy) {
                reloadButtonLabel()
            }
        }
        // weight(1f) gives the middle area all the height left over after the header and footer.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
        if (wideLayout) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The list takes 34% and the account panel 66% of the row width.
                Column(
                    modifier = Modifier
                        .weight(0.34f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(text = "利用者を選ぶ", fontWeight = FontWeight.SemiBold)
                    AssignmentScroll(modifier = Modifier.weight(1f), tag = "assignment-people", content = userPicker)
                }
                Column(
                    modifier = Modifier
                        .weight(0.66f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    accountPanel()
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The narrow layout shows one pane at a time; the list is forced when no user is
                // selected, and the back button appears only when there is a user to return to.
                if (showingPeople.value || selectedUser == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "利用者を選ぶ", fontWeight = FontWeight.SemiBold)
                        if (selectedUser != null) {
                            TextButton(
                                onClick = { showingPeople.value = false },
                                modifier = Modifier.testTag("assignment-show-selected")
                            ) {
                                showSelectedButtonLabel()
                            }
                        }
                    }
                    AssignmentScroll(modifier = Modifier.weight(1f), tag = "assignment-people", content = userPicker)
                } else {
                    TextButton(
                        onClick = { showingPeople.value = true },
                        modifier = Modifier.testTag("assignment-choose-person"),
                        enabled = !busy
                    ) {
                        chooseButtonLabel()
                    }
                    accountPanel()
                }
            }
        }
        }
        // The controller's message is shown above the footer when it is not null.
        status?.let { Text(it, style = MaterialTheme.typography.body2) }
        Divider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onClose) {
                closeButtonLabel()
            }
            Spacer(Modifier.width(12.dp))
            Button(
                onClick = onSave,
                enabled = canCreate && (wideLayout || !showingPeople.value),
                modifier = Modifier.testTag("assignment-save")
            ) {
                ConfirmButtonLabel(draft)
            }
        }
    }
}

/**
 * 利用者の管理画面。一覧、選んだ利用者の割当、役割と利用状態の確認をまとめ、操作は呼び出し元へ渡す。
 */
@Composable
fun AssignmentEditor(
    directory: AdminDirectory?,
    connections: List<AdminConnection>,
    draft: AssignmentDraft,
    busy: Boolean,
    message: String?,
    canSave: Boolean,
    onDraft: (AssignmentDraft) -> Unit,
    onReload: () -> Unit,
    onRevoke: (AdminDirectoryScope) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onInvitation: (String) -> Unit,
    onRoleChange: (AdminDirectoryUser, String) -> Unit,
    onLifecycle: (AdminDirectoryUser, String) -> Unit,
) {
    // Local UI state for this editor; none of it reaches ManageUserDialog except through the
    // callbacks.
    val showPeople = remember { mutableStateOf(false) }
    // A counter used only as part of the field group's key; each bump rebuilds those fields with
    // fresh internal state.
    val editorReset = remember { mutableStateOf(0) }
    val scopeMenu = remember { mutableStateOf(false) }
    val showConnection = remember { mutableStateOf(false) }
    // Holds "enable", "disable", "delete" or null; non-null opens the lifecycle dialog.
    val lifecycle = remember { mutableStateOf<String?>(null) }
    val role = remember { mutableStateOf<String?>(null) }
    val roleEdit = remember { mutableStateOf(false) }
    val roleConfirm = remember { mutableStateOf(false) }
    val muted = MaterialTheme.colors.onSurface.copy(alpha = .72f)
    // Resolved the same way as in ManageUserDialog, so both agree on who is selected.
    val user = directory?.items?.firstOrNull { it.email == draft.email }
    val connection = connections.firstOrNull { it.connectionId == draft.connectionId } ?: connections.firstOrNull()
    // Only registered or pending users can be edited; a null user or a disabled one makes the form
    // read-only.
    val editable = !busy && user?.status in setOf("registered", "pending")
    BoxWithConstraints {
        AssignmentEditorContent(
            message, busy, canSave, draft, onReload, onClose, onSave,
            accountPanel = {
                AccountPanelContent(
                    user, muted, onDraft, editable, draft,
                    { assignmentEditorBody(draft, user, muted, connections, editable, onDraft, showConnection, connection) },
                    busy, role, roleConfirm, roleEdit, onInvitation, lifecycle, onRevoke, scopeMenu, editorReset,
                )
            },
            userPicker = { UserPickerContent(directory, busy, muted, draft, onDraft, showPeople) },
            selectedUser = user,
            showingPeople = showPeople,
        )
    }
    // The role dialog closes by itself if the selected user disappears from the directory.
    if (user != null && roleEdit.value) AlertDialog(
        onDismissRequest = { roleEdit.value = false },
        confirmButton = { RoleConfirmButton(user, busy, role, roleConfirm, roleEdit, onRoleChange) },
        dismissButton = { RoleBackButton(roleConfirm, roleEdit, busy) },
        title = { RoleConfirmLabel(roleConfirm) },
        text = { UserRoleItem(user, roleConfirm, role, busy) },
    )
    // Read once into a local so the null check and the dialog content use the same action value.
    val action = lifecycle.value
    if (user != null && action != null) AlertDialog(
        onDismissRequest = { lifecycle.value = null },
        confirmButton = { LifecycleConfirmButton(user, action, busy, lifecycle, onLifecycle) },
        dismissButton = { LifecycleBackButton(busy, lifecycle) },
        title = { LifecycleLabel(action) },
        text = { LifecycleDetails(user, action) },
    )
}

/**
 * Thin accessors over MutableState.value used by the dialog code; reads inside composition still
 * subscribe to the state.
 */
private fun readDraft(state: MutableState<AssignmentDraft>) = state.value
private fun writeDraft(state: MutableState<AssignmentDraft>, draft: AssignmentDraft) { state.value = draft }
private fun readSubmitted(state: MutableState<AssignmentDraft?>) = state.value
private fun readInvitationEmail(state: MutableState<String?>) = state.value
private fun readConfirm(state: MutableState<Boolean>) = state.value
private fun writeConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRevoke(state: MutableState<AdminDirectoryScope?>) = state.value
private fun writeRevoke(state: MutableState<AdminDirectoryScope?>, scope: AdminDirectoryScope?) { state.value = scope }
private fun isRoleConfirm(state: MutableState<Boolean>) = state.value
private fun setRoleConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setRoleEdit(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun assignmentEditorRole(state: MutableState<String?>) = state.value
private fun setAssignmentEditorRole(state: MutableState<String?>, role: String) { state.value = role }

@Composable private fun FieldLabel(text: String) = Text(text)
@Composable private fun CancelButtonLabel() = Text("キャンセル")
@Composable private fun RevokeButtonLabel() = Text("解除する")
@Composable private fun reloadButtonLabel() = Text("一覧を更新")
@Composable private fun showSelectedButtonLabel() = Text("選んだ利用者に戻る")
@Composable private fun chooseButtonLabel() = Text("利用者を選ぶ")
@Composable private fun closeButtonLabel() = Text("閉じる")
/**
 * Uses equals on AdminConnection to mark the resolved connection and numbers the choices from 1.
 */
@Composable private fun connectionItemLabel(item: AdminConnection, connection: AdminConnection?, index: Int) =
    Text((if (item == connection) "●" else "○") + " 接続 " + (index + 1))
@Composable private fun connectionToggleLabel(showConnection: Boolean) = Text(if (showConnection) "接続情報を閉じる" else "接続情報")
