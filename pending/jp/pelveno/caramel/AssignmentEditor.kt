package jp.pelveno.caramel

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Defaults to the user's first scope; with no scope, the ids are empty, scopeId is null and the
 * access mode is "read".
 */
fun assignmentDraft(user: AdminDirectoryUser, scope: AdminDirectoryScope? = user.scopes.firstOrNull()) =
    AssignmentDraft(user.email, scope?.scopeId, scope?.connectionId.orEmpty(), scope?.targetUid.orEmpty(), scope?.displayName.orEmpty(), scope?.accessMode ?: "read")

@Composable
fun ManageUserDialog(state: ScreenState, controller: DesktopController, onClose: () -> Unit) {
    val draft = remember { mutableStateOf(AssignmentDraft()) }
    val submitted = remember { mutableStateOf<AssignmentDraft?>(null) }
    val confirm = remember { mutableStateOf(false) }
    val invitationEmail = remember { mutableStateOf<String?>(null) }
    val revoke = remember { mutableStateOf<AdminDirectoryScope?>(null) }
    val directory = state.adminDirectory
    val user = directory?.items?.firstOrNull { it.email == readDraft(draft).email }
    // Falls back to the first known connection when the draft names none or an unknown one, so
    // connection is null only when there are no connections.
    val connection = state.adminConnections.firstOrNull { it.connectionId == readDraft(draft).connectionId } ?: state.adminConnections.firstOrNull()
    LaunchedEffect(Unit) { controller.loadAdminDirectory() }
    // Re-runs whenever the directory reloads. With no matching user it seeds the draft from the
    // first registered user other than the signed-in profile, or else the first user of any
    // status. If the selected scope no longer exists, the draft is reset to the user's first
    // scope.
    LaunchedEffect(directory) {
        if (user == null) {
            val first = directory?.items?.firstOrNull { it.status == "registered" && it.email != state.profile?.email }
                ?: directory?.items?.firstOrNull()
            if (first != null) writeDraft(draft, assignmentDraft(first))
        } else if (readDraft(draft).scopeId != null && user.scopes.none { it.scopeId == readDraft(draft).scopeId }) {
            writeDraft(draft, assignmentDraft(user))
        }
    }
    // Saving is blocked while busy, without a target uid, or when the draft equals the last
    // submitted one, so an unchanged draft cannot be sent twice.
    val ready = (user?.status in setOf("registered", "pending")) && connection != null &&
        readDraft(draft).targetUid.isNotBlank() && !state.adminBusy && readDraft(draft) != readSubmitted(submitted)
    AssignmentDialog(onClose) {
        ManageUserDialogContent(
            directory, state, ready, controller, onClose, draft, submitted, revoke, confirm, invitationEmail
        )
    }
    readInvitationEmail(invitationEmail)?.let { target ->
        InvitationRecoveryDialog(
            email = target, state = state, onResend = { controller.recoverInvitation(target, true) },
            onClose = { clearInvitation(controller, invitationEmail) }
        )
    }
    // Status and connection are checked again here because the directory can reload while the
    // dialog is open.
    if (readConfirm(confirm) && connection != null && user?.status in setOf("registered", "pending")) AlertDialog(
        onDismissRequest = { writeConfirm(confirm, false) }, confirmButton = {
            ConfirmButton(controller, connection, ready, confirm, draft, submitted)
        }, dismissButton = { DismissButton(confirm) },
        title = { ConfirmTitle(draft) }, text = { ConfirmText(draft) }
    )
    readRevoke(revoke)?.let { scope ->
        AlertDialog(onDismissRequest = { writeRevoke(revoke, null) },
            confirmButton = {
                RevokeConfirmButton(
                    user, controller, scope, state, revoke, draft, submitted
                )
            },
            dismissButton = { RevokeDismissButton(revoke) },
            title = { Text("Revoke access") },
            text = { RevokeText(scope, draft) }
        )
    }
}
