package jp.pelveno.caramel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

@Composable
@Suppress("MaximumLineLength")
private fun ManagementRow(
  item: AdminDirectoryUser,
  selected: Boolean,
  enabled: Boolean,
  onClick: () -> Unit
) {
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
      // Registered users get no status line; only pending or other statuses add one.
      if (item.status != "registered") {
        // Any status other than "registered" or "pending" is shown as suspended.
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
private fun ManagementConnectionContent(directory: AdminDirectory?, busy: Boolean, muted: androidx.compose.ui.graphics.Color, draft: AssignmentDraft, onDraft: (AssignmentDraft) -> Unit, showPeople: MutableState<Boolean>) {
  // The fetch-failure message is held back while busy, so a null directory during loading shows
  // nothing rather than an error.
  if (directory == null && !busy) {
    Text("一覧を取得できませんでした。更新してください。")
  }
  // A loaded but empty directory yields an empty list, so this prompt shows while the list header
  // stays silent; a null directory skips it.
  if (directory ?.items?.isEmpty() == true) {
    Text("先にユーザーを招待してください。")
  }
  if (directory ?.truncated == true) {
    Text("表示件数の上限に達しています。", color = muted)
  }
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
    // The label counts from 1 while the index is zero-based: index 0 shows "接続 1".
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
