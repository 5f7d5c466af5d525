/*
 * Renders a Compose settings section for a personal AI connection from an AiState snapshot, and
 * hands connect, account, model, effort and usage actions to PersonalAiController instead of
 * changing state itself. The three menu flags are local UI state kept across recompositions, and
 * everything else is read from state on each recomposition. Most action buttons are disabled while
 * busy or awaiting confirmation, and the model and effort controls appear only once connected.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
fun PersonalAiSettings(state: AiState, controller: PersonalAiController) {
  var modelMenu by remember { mutableStateOf(false) }
  var accountMenu by remember { mutableStateOf(false) }
  var effortMenu by remember { mutableStateOf(false) }
  // Shared gate for the action buttons: false while a request is busy or a confirmation is
  // pending, so no new action can be started from here until that settles.
  val editable = !state.busy && state.confirmation == null
  Text("本人のChatGPTで、Caramelを使いやすく。", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.h6)
  Text("本人のChatGPT契約プランを使います。依頼と必要なファイル名・操作結果・参照画像をOpenAIへ送信します。")
  Text("ログイン中の権限で操作します。AIによる削除は所有者だけが確認後に実行できます。", style = MaterialTheme.typography.caption)
  Divider()
  Text(if (state.connected) "接続中のアカウント" else "ChatGPTへの接続", style = MaterialTheme.typography.subtitle2)
  if (!state.connected) {
    Button(onClick = { controller.connect() }, modifier = Modifier.fillMaxWidth(), enabled = editable) { Text("ChatGPTと接続する") }
  } else {
    Text(state.label, style = MaterialTheme.typography.body1)
    TextButton(onClick = controller::disconnect, enabled = editable) { Text("ログアウト") }
  }
  // Account controls appear only when the controller reports multiple-account support; with an
  // empty account list, only the add button is shown.
  if (controller.multipleAccounts) {
    if (state.accounts.isNotEmpty()) {
      Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { accountMenu = true }, modifier = Modifier.fillMaxWidth(), enabled = editable) { Text("アカウントを選ぶ") }
        DropdownMenu(expanded = accountMenu, onDismissRequest = { accountMenu = false }) {
          for (account in state.accounts) {
            // Closes the menu, then passes only the account id to the controller.
            DropdownMenuItem(onClick = { accountMenu = false; controller.selectAccount(account.id) }) {
              Text(account.label)
            }
          }
        }
      }
    }
    OutlinedButton(onClick = controller::addAccount, modifier = Modifier.fillMaxWidth(), enabled = editable) { Text("別のアカウントを接続する") }
  }
  if (state.connected) {
    Text("使用するモデル", style = MaterialTheme.typography.subtitle2)
    AiModelPicker(state, controller)
    if (state.modelNotice.isNotBlank()) Text(state.modelNotice, color = MaterialTheme.colors.error)
    Text("推論強度", style = MaterialTheme.typography.subtitle2)
    Box(contentAlignment = Alignment.TopStart) {
      OutlinedButton(onClick = { effortMenu = true }, modifier = Modifier.fillMaxWidth(), enabled = editable) { Text(state.effort) }
      DropdownMenu(expanded = effortMenu, onDismissRequest = { effortMenu = false }) {
        // The effort values are a fixed list. Items for which supportsEffort returns false stay
        // listed but disabled, and the current one gets a check prefix, so state.effort "max"
        // shows "✓ max".
        for (effort in listOf("xhigh", "max", "ultra")) DropdownMenuItem(onClick = { effortMenu = false; controller.chooseEffort(effort) }, enabled = supportsEffort(state, effort)) { Text((if (state.effort == effort) "✓ " else "") + effort) }
      }
    }
  }
  // This button does not use editable, so usage can be opened even while busy.
  TextButton(onClick = controller::manageUsage) { Text("ChatGPTの利用量を確認する") }
  if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  Text(state.stage, style = MaterialTheme.typography.caption)
  // The answer text is shown only when the stage is one of these two labels (failed or result
  // unknown) and the answer is not blank; every other stage shows just the caption.
  if (state.stage in setOf("失敗", "結果不明") && state.answer.isNotBlank()) Text(state.answer)
}
