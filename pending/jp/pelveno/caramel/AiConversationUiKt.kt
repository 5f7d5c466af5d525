package jp.pelveno.caramel

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

@Composable
fun AiRequestCard(message: AiChatMessage, state: AiState, controller: PersonalAiController) {
    val id = message.id
    // Keyed on id so the expanded flag resets when the card shows another message.
    val expanded = remember(id) { mutableStateOf(false) }
    // Refreshed once a second while the request is running or executing.
    val clock = remember(id) { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on phase so that leaving running or executing cancels this effect, which is the only
    // way the endless loop stops; other phases skip it and the clock stays frozen.
    LaunchedEffect(id, message.phase) {
        if (message.phase in setOf("running", "executing")) {
            while (true) {
                clock.value = System.currentTimeMillis()
                kotlinx.coroutines.delay(1000)
            }
        }
    }
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        // Messages without a request id show only the reply text.
        if (message.requestId != null) {
            androidx.compose.material.Surface(
                shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                color = MaterialTheme.colors.primary.copy(alpha = 0.06f),
            ) {
                aiRequestCardContent(message, state, expanded, controller, clock)
            }
        }
        // The AI's own text reply, rendered as Markdown, plus a copy button.
        if (message.text.isNotBlank()) {
            AiMarkdown(message.text)
            // Rebuilt per message so the button never copies stale text.
            val copy = remember(clipboard, message) {
                { clipboard.setText(androidx.compose.ui.text.AnnotatedString(message.text)) }
            }
            androidx.compose.material.TextButton(onClick = copy) { Text("コピー", style = MaterialTheme.typography.caption) }
        }
    }
}
