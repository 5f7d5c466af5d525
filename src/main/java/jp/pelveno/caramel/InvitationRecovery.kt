/*
 * Shows a modal for checking and resending the invitation email for one address, driven by the
 * passed ScreenState. While invitationBusy is true, a progress bar shows and closing and resending
 * are disabled. Renewal and closing themselves are left to the caller's callbacks.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The onClose given to SettingsModal does nothing while invitationBusy is true, matching the
 * disabled close button.
 */
@Composable
internal fun InvitationRecoveryDialog(
    email: String,
    state: ScreenState,
    onRenew: () -> Unit,
    onClose: () -> Unit,
) = SettingsModal(onClose = { if (!state.invitationBusy) onClose() }) {
    SettingsModalContent(
        title = "案内メールを確認・再送",
        buttons = {
            TextButton(
                onClick = onClose,
                enabled = !state.invitationBusy,
            ) { Text("閉じる") }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(email)
            if (state.invitationBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.invitationMessage?.let { Text(it) }
            // With no invitation, return@Column ends the content after the email, progress bar and
            // message.
            val invitation = state.invitation ?: return@Column
            Text(invitation.deliveryMessage())
            val expiry = Instant.ofEpochSecond(invitation.expiresAt)
            // Compared with Instant.now() only when this recomposes, so the warning appears on the
            // first recomposition after the deadline.
            val expired = expiry.isBefore(Instant.now())
            // expiresAt is read as epoch seconds and shown in the device's default time zone.
            Text("有効期限：${
                DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
                    .withZone(ZoneId.systemDefault())
                    .format(expiry)
            }")
            if (expired) {
                Text("初回利用開始の期限を過ぎています。案内メールを再送すると期限も更新されます。", color = MaterialTheme.colors.error)
            }
            OutlinedButton(
                onClick = onRenew,
                enabled = !state.invitationBusy,
            ) { Text("案内メールを再送") }
            Text("メールのリンクを開き、このGoogleアカウントを選べば利用を始められます。")
        }
    }
}
