package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun LifecycleConfirmButton(
    user: AdminDirectoryUser,
    action: String,
    busy: Boolean,
    lifecycle: MutableState<String?>,
    onLifecycle: (AdminDirectoryUser, String) -> Unit
) {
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
    // Scrolls so a long description stays reachable in a short dialog.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A blank display name falls back to the email, so the email may then appear twice.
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
    Button(
        // The first click asks for confirmation, the second applies the role.
        onClick = {
            if (roleConfirm.value) {
                // Both flags are cleared before the callback so the editor closes and the next
                // edit starts at the confirmation step.
                roleEdit.value = false
                roleConfirm.value = false
                // Safe only because the button is disabled while role.value equals user.role; a
                // null role.value would throw here.
                onRoleChange(user, requireNotNull(role.value))
            } else {
                roleConfirm.value = true
            }
        },
        modifier = Modifier.testTag("manage-role-confirm"),
        enabled = !busy && role.value != user.role
    ) { Text(if (roleConfirm.value) "変更する" else "変更を確認") }
}
