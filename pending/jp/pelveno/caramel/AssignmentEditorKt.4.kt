package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
    // At 940 dp or wider, the picker and the account panel sit side by side with a 34/66 split.
    // Below that, they take turns in one column.
    val wideLayout = maxWidth >= 940.dp
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "利用者の管理", style = MaterialTheme.typography.h6)
            if (busy) {
                Spacer(Modifier.width(16.dp))
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            Spacer(Modifier.weight(1f))
            // Reload is disabled while busy so that a second fetch cannot overlap one already
            // running.
            TextButton(onClick = onReload, enabled = !busy) {
                reloadButtonLabel()
            }
        }
        // The weighted box takes all the height left over after the header, status and button row,
        // so the action buttons stay at the bottom.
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
                // In the narrow layout only one pane fits. The picker is shown when the caller
                // asks for it, and always when no user is selected yet, because the account panel
                // has nothing to show without one.
                if (showingPeople.value || selectedUser == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "利用者を選ぶ", fontWeight = FontWeight.SemiBold)
                        // Going back to the selected user is offered only once a user exists.
                        // Otherwise the flag would hide the picker with nothing to replace it.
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
        // The status line takes no space when status is null.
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
                saveButtonContent(draft, this)
            }
        }
    }
}
