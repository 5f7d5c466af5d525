package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

@Composable
private fun AiRequestCardContent(
  message: AiChatMessage,
  state: AiState,
  expanded: MutableState<Boolean>,
  controller: PersonalAiController,
  clock: MutableState<Long>,
) {
  Column(
    Modifier
      .fillMaxWidth()
      .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    // A running request shows the live stage only if it is the controller's current request; any
    // unlisted phase falls through to the failure label.
    Text(
      when (message.phase) {
        "running", "executing" -> if (message.requestId == state.requestId) state.stage else "処理中"
        "completed" -> if (message.operations.any { it.status in setOf("failed", "unconfirmed") }) "完了（一部未完了・要確認）" else "完了"
        "paused" -> "続行待ち"
        "attention" -> "回答・確認待ち"
        "cancelled" -> "中断"
        "unconfirmed" -> "結果の確認が必要"
        "incomplete" -> "未完了"
        else -> "失敗"
      },
      color = if (message.phase in setOf("error", "unconfirmed", "incomplete")) MaterialTheme.colors.error else MaterialTheme.colors.primary,
      style = MaterialTheme.typography.subtitle2,
    )
    // Elapsed seconds; a request still in progress is measured against the ticking clock.
    Text(
      "経過 ${((message.endedAt ?: clock.value) - message.startedAt).coerceAtLeast(0) / 1000}秒",
      style = MaterialTheme.typography.caption,
    )
    if (message.phase in setOf("running", "executing")) {
      LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    val saved = message.operations.count { it.status == "completed" }
    // This counts "confirmation" as well, though the completed heading only checks "failed" and
    // "unconfirmed".
    val unresolved = message.operations.count { it.status in setOf("failed", "unconfirmed", "confirmation") }
    // The toggle appears only when there are operations; the caller owns the expanded state, so it
    // persists across recompositions.
    if (message.operations.isNotEmpty()) {
      TextButton(onClick = { expanded.value = !expanded.value }) {
        AiRequestCardButtonLabel(message, saved, unresolved, this)
      }
    }
    if (expanded.value) message.operations.forEach { operation ->
      Text(
        "${when (operation.status) { "completed" -> "✓"; "failed" -> "!"; "unconfirmed", "confirmation" -> "?"; else -> "…" }} ${PersonalAiController.actionLabel(operation.name)}：${operation.summary.ifEmpty { "処理中" }}",
        style = MaterialTheme.typography.caption,
      )
    }
    if (message.interrupted) {
      // Both actions are disabled while the controller is busy, so a check and a continue never
      // run at once.
      OutlinedButton(onClick = { controller.checkInterrupted(message.id) }, enabled = !state.busy) { Text("状態を確認") }
    }
    if (message.phase == "paused" && state.canContinue) {
      OutlinedButton(onClick = controller::continueRequest, enabled = !state.busy) { Text("続行") }
    }
  }
}
