package jp.pelveno.caramel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Emits one menu item per entry in user.scopes, so an empty list leaves the menu with no items.
 */
@Composable
private fun ColumnScope.scopeMenuItems(
    user: AdminDirectoryUser,
    scopeMenu: MutableState<Boolean>,
    onDraft: (AssignmentDraft) -> Unit,
    editorReset: MutableState<Int>,
    draft: AssignmentDraft,
) { for (scope in user.scopes) {
    // The click lambda is cached per item and rebuilt only when the menu state, callback, user or
    // scope changes.
    val onClick = remember(scopeMenu, onDraft, user, scope) {
        { selectScopeForUser(onDraft, user, scope, scopeMenu, editorReset) }
    }
    // The tag is keyed on scopeId, so two scopes sharing an id produce duplicate tags.
    DropdownMenuItem(onClick, Modifier.testTag("assignment-scope-${scope.scopeId}")) {
        Column {
            // Mark the scope that the draft currently uses
            val prefix = if (scope.scopeId == draft.scopeId) "● " else ""
            Text("$prefix${scope.displayName}")
            Text(scope.targetUid, style = MaterialTheme.typography.caption)
        }
    }
} }
