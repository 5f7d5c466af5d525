package jp.pelveno.caramel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The AI side panel's content: settings until connected, then the history bar, the conversation,
 * the input tools and the prompt. state is DesktopController.aiState, the observed copy of
 * controller.state.
 */
@Composable
fun PersonalAiPanel(state: AiState, controller: PersonalAiController, expanded: Boolean, onExpand: (() -> Unit)?) {
    var camera by remember { mutableStateOf(false) }
    var voice by remember { mutableStateOf(false) }
    DisposableEffect(controller) {
        controller.setInputActions(mapOf(
            "attach" to { chooseAiAttachments(controller) },
            "camera" to { camera = true },
            "voice" to { voice = true },
        ))
        PersonalAiPanelDisposer(controller)
    }
    Column(Modifier.fillMaxSize().padding(12.dp).aiAttachmentDropTarget(controller), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("AIアシスタント", style = MaterialTheme.typography.h6, modifier = Modifier.weight(1f))
            TextButton(onClick = controller::toggleSettings) { Text(if (state.settingsOpened) "会話" else "設定") }
            if (onExpand != null) TextButton(onClick = onExpand) { Text(if (expanded) "縮小" else "拡大") }
            TextButton(onClick = controller::toggle) { Text("閉じる") }
        }
        if (state.settingsOpened || !state.connected) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PersonalAiSettings(state, controller)
            }
        } else if (state.welcome) {
            Text("ChatGPTの利用条件を確認してから使い始めます。", modifier = Modifier.weight(1f))
            Button(onClick = controller::acknowledge, enabled = !state.busy) { Text("確認しました") }
        } else {
            AiHistoryBar(state, controller)
            val list = rememberLazyListState()
            LaunchedEffect(state.messages.size) { if (state.messages.isNotEmpty()) list.animateScrollToItem(state.messages.size - 1) }
            LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("ai-messages"), state = list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.messages, key = { it.id }) { message ->
                    if (message.role == "user") Surface(color = MaterialTheme.colors.onSurface.copy(alpha = 0.05f), modifier = Modifier.fillMaxWidth()) {
                        Text(message.text + message.attachments.joinToString("") { "\n添付：" + it.name }, modifier = Modifier.padding(8.dp))
                    } else Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        AiRequestCard(message, state, controller)
                        message.images.filter { it.mime == "image/png" }.forEach { image ->
                            val bitmap = remember(image.id) { runCatching { aiImageThumbnail(image.png) }.getOrNull() }
                            if (bitmap != null) Image(bitmap, image.name, Modifier.fillMaxWidth().heightIn(max = 280.dp), contentScale = ContentScale.Fit)
                        }
                        message.images.filter { it.mime != "image/png" }.forEach { Text("作成：" + it.name, style = MaterialTheme.typography.caption) }
                    }
                }
            }
            state.question?.let { question ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    question.options.forEach { option ->
                        OutlinedButton(onClick = { controller.changeDraft(option); controller.send() }, enabled = !state.busy) { Text(option) }
                    }
                }
            }
            AiInputTools(state, controller)
            OutlinedTextField(
                value = state.draft,
                onValueChange = controller::changeDraft,
                modifier = Modifier.fillMaxWidth().testTag("ai-prompt"),
                placeholder = { Text("AIへの依頼を入力") },
                enabled = !state.busy,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = controller::send, enabled = !state.busy && state.draft.isNotBlank()) { Text("送信") }
                if (state.busy) OutlinedButton(onClick = controller::cancel) { Text("中断") }
                Text(state.stage, style = MaterialTheme.typography.caption, modifier = Modifier.padding(top = 12.dp))
            }
        }
    }
    state.adminConfirmation?.let { value ->
        AiUserConfirmationDialog(value, false, { controller.confirm(true) }, { controller.confirm(false) })
    }
    state.confirmation?.let { text ->
        AlertDialog(
            onDismissRequest = { controller.confirm(false) },
            title = { Text("AIの操作を確認") },
            text = { Text(text) },
            confirmButton = { Button(onClick = { controller.confirm(true) }) { Text("実行する") } },
            dismissButton = { TextButton(onClick = { controller.confirm(false) }) { Text("やめる") } },
        )
    }
    if (camera) WindowsAiCameraDialog(onCapture = { file -> camera = false; controller.prepareAttachments { listOf(file) } }, onClose = { camera = false })
    if (voice) WindowsAiVoiceDialog(onResult = { text -> voice = false; controller.changeDraft(controller.state.draft + text) }, onClose = { voice = false })
}
