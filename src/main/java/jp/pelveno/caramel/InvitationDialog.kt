/*
 * Renders a modal for registering a new user by email, with a role choice and an optional drive
 * assignment made at the same time, and then shows the outcome. InvitationDialog keeps the draft,
 * role and assign-now flag in remembered local state, calls controller.prepareInvitation once, and
 * passes both this state and controller state into the stateless InvitationForm through callbacks.
 * Submitting sends the email, the resolved assignment or null, and the role to
 * controller.inviteUser. Once state.invitation is non-null, the inputs lock and a result view
 * offers resending or starting over.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Resolves the draft against the available connections. It uses the connection whose id matches
 * and otherwise falls back to the first one, so a stale id still resolves. It returns null when
 * the list is empty or targetUid is blank. For example, connectionId "b" with connections [a]
 * yields an assignment on a. The uid is trimmed before use.
 */
fun AssignmentDraft.invitationAssignment(connections: List<AdminConnection>): InvitationAssignment? {
    val connection = connections.firstOrNull { it.connectionId == connectionId } ?: connections.firstOrNull() ?: return null
    return if (targetUid.isBlank()) null else InvitationAssignment(
        connection.connectionId,
        connection.connectionGeneration,
        targetUid.trim(),
        shownName,
        accessMode,
    )
}

@Composable
fun InvitationDialog(state: ScreenState, controller: DesktopController, onClose: () -> Unit) {
    // Role lives outside the draft, so the reset in onNext has to restore it separately.
    var draft by remember { mutableStateOf(AssignmentDraft()) }
    var assignNow by remember { mutableStateOf(true) }
    var role by remember { mutableStateOf("user") }

    // A Unit key runs this only once per time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { controller.prepareInvitation() }

    SettingsModal(onClose) {
        InvitationForm(
            draft = draft,
            assignNow = assignNow,
            connections = state.adminConnections,
            busy = state.invitationBusy,
            invitation = state.invitation,
            message = state.invitationMessage,
            onDraft = { draft = it },
            onAssignNow = { assignNow = it },
            onSubmit = {
                controller.inviteUser(
                    draft.email,
                    if (assignNow) draft.invitationAssignment(state.adminConnections) else null,
                    role,
                )
            },
            onRenew = { controller.recoverInvitation(draft.email, true) },
            onNext = {
                draft = AssignmentDraft(connectionId = draft.connectionId)
                role = "user"
                controller.clearInvitation()
            },
            onClose = onClose,
            role = role,
            onRole = { role = it },
        )
    }
}

@Composable
fun InvitationForm(
    draft: AssignmentDraft,
    assignNow: Boolean,
    connections: List<AdminConnection>,
    busy: Boolean,
    invitation: Invitation?,
    message: String?,
    onDraft: (AssignmentDraft) -> Unit,
    onAssignNow: (Boolean) -> Unit,
    onSubmit: () -> Unit,
    onRenew: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
    role: String = "user",
    onRole: (String) -> Unit = {},
) {
    // Inputs are locked while a request runs and after a result exists.
    val editable = !busy && invitation == null
    val assignment = if (assignNow) draft.invitationAssignment(connections) else null
    // The email check only requires an '@' and a '.' somewhere in the string, so "a.b@c" passes.
    // With assign-now on, there must also be a connection and a non-blank uid.
    val canSubmit = editable &&
        '@' in draft.email &&
        '.' in draft.email &&
        (!assignNow || assignment != null)
    SettingsModalContent(
        title = "新しい利用者を登録",
        buttons = {
            TextButton(onClick = onClose, modifier = Modifier.testTag("invitation-close")) { Text("閉じる") }
            if (invitation == null) Button(onClick = onSubmit, modifier = Modifier.testTag("invitation-submit"), enabled = canSubmit) { Text("登録") }
        },
        content = {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).testTag("invitation-fields"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("利用するGmailを登録すると、ログインリンク付きの案内メールが届きます。")
            // Input is cut to 254 characters on every change.
            OutlinedTextField(draft.email, { onDraft(draft.copy(email = it.take(254))) }, modifier = Modifier.fillMaxWidth().testTag("invitation-email"), enabled = editable, label = { Text("Gmailアドレス") }, singleLine = true)
            // Role and assignment controls appear only before a result exists, and the result view
            // reads the same role and assignNow values.
            if (invitation == null) {
                Text("役割", Modifier.testTag("invitation-role"))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    listOf("user" to "利用者", "admin" to "管理者").forEach { (value, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(role == value, { onRole(value) }, Modifier.testTag("invitation-role-$value"), editable)
                            Text(label)
                        }
                    }
                }
                Text("管理者は、人の登録とドライブの割当ができます。", style = MaterialTheme.typography.body2)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(assignNow, onAssignNow, Modifier.testTag("invitation-assign-now"), editable)
                    Text("Xdriveを同時に割り当てる")
                }
                if (assignNow) {
                    Text("本人確認が済むと、この割当が有効になります。", style = MaterialTheme.typography.body2)
                    // The error is suppressed while busy, because an empty list may just mean the
                    // connections are still loading.
                    if (connections.isEmpty() && !busy) {
                        Text("接続先を取得できません。閉じてから開き直してください。", color = MaterialTheme.colors.error)
                    }
                    // The selector appears only with two or more connections. The filled marker
                    // follows the resolved assignment, so it stays hidden while the uid is blank,
                    // and with a stale id it marks the first connection.
                    if (connections.size > 1) connections.forEachIndexed { index, connection ->
                        OutlinedButton({ onDraft(draft.copy(connectionId = connection.connectionId)) }, enabled = editable) {
                            Text("${if (connection.connectionId == assignment?.connectionId) "●" else "○"} 接続 ${index + 1}")
                        }
                    }
                    AssignmentFields(draft, editable, onDraft)
                }
            }
            if (busy) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("利用者を登録し、案内メールを送信しています。")
                }
            }
            message?.let { Text(it, Modifier.testTag("invitation-message"), color = MaterialTheme.colors.error) }
            if (invitation != null) {
                // expiresAt is compared in seconds, so milliseconds are divided by 1000. An expiry
                // equal to the current second already counts as expired.
                val expired = invitation.expiresAt <= System.currentTimeMillis() / 1000
                Text(invitation.deliveryMessage(), Modifier.testTag("invitation-result"))
                // The role shown comes from local dialog state, not from the returned invitation.
                Text("登録した役割：${if (role == "admin") "管理者" else "利用者"}")
                if (assignNow) Text("Xdriveの割当を設定しました。初回ログインから利用できます。")
                if (expired) Text("この招待は期限切れです。")
                Text("メールのリンクを開き、登録したGoogleアカウントを選ぶだけで利用を始められます。")
                OutlinedButton(onRenew, enabled = !busy) { Text("新しい招待リンクを送る") }
                TextButton(onNext, enabled = !busy) { Text("次の利用者を登録") }
            }
        }
        },
    )
}

/**
 * Maps deliveryStatus to user-facing text. Any value not listed falls to the last branch, which
 * reports the mail as not sent.
 */
fun Invitation.deliveryMessage(): String = when (deliveryStatus) {
    "sent" -> "登録しました。案内メールの送信を受け付けました。"
    "sending" -> "登録済みです。案内メールを送信中です。少し待ってから確認してください。"
    "failed" -> "登録済みですが、メールを送信できませんでした。送信設定を確認して再送してください。"
    "unknown" -> "登録済みですが、メールの送信結果を確認できません。受信を確認し、届かない場合は再送してください。"
    "cancelled" -> "利用登録の状態が変わりました。利用者管理を更新してください。"
    else -> "登録済みです。メールは未送信です。送信設定を確認して再送してください。"
}
