package jp.pelveno.caramel

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.sessionMenuItems(
    state: AiState,
    shown: MutableState<Int>,
    controller: PersonalAiController,
    historyOpen: MutableState<Boolean>
) {
    // take() clamps to the list size, so a shown count past the end lists every session without
    // throwing.
    for (session in state.sessions.take(getShownCount(shown))) {
        // The history menu closes before the chosen conversation opens.
        TextButton(onClick = { setHistoryOpen(historyOpen, false); controller.openConversation(session.id) }) {
            Text((if (session.id == state.sessionId) "✓ " else "") + session.title.take(36))
        }
    }
    // Reveal the next page of 20 sessions.
    if (getShownCount(shown) < state.sessions.size) TextButton(onClick = { setShownCount(shown, getShownCount(shown) + 20) }) { showMoreLabel() }
    // With no sessions, only this message shows, because 0 < 0 hides "show more".
    if (state.sessions.isEmpty()) Text("保存済みの会話はありません", modifier = Modifier.padding(12.dp))
}

@Composable
private fun DeleteConfirmButton(controller: PersonalAiController, deleteOpen: MutableState<Boolean>) {
    // The confirm dialog closes before the delete starts.
    Button(onClick = { setDeleteOpen(deleteOpen, false); controller.deleteConversation() }) { deleteLabel() }
}

@Composable
private fun CancelDeleteButton(deleteOpen: MutableState<Boolean>) {
    TextButton(onClick = { setDeleteOpen(deleteOpen, false) }) { cancelLabel() }
}

@Composable
private fun RowScope.attachmentName(file: AiAttachment) = Text(file.name.take(30) + " ×")

@Composable
private fun RowScope.referenceName(file: AiFileReference) = Text("参照：" + file.name.take(30) + " ×")

private fun setHistoryOpen(historyOpen: MutableState<Boolean>, value: Boolean) {
    historyOpen.value = value
}

private fun setDeleteOpen(deleteOpen: MutableState<Boolean>, value: Boolean) {
    deleteOpen.value = value
}

// Opens the "url" annotation at the clicked offset, ignoring failures.
private fun openAnnotatedLink(annotated: AnnotatedString, uri: UriHandler, offset: Int) {
    // A zero-width range at the offset matches any "url" annotation that covers the clicked
    // character; when ranges overlap, the first match wins, and a click outside any link does
    // nothing.
    annotated.getStringAnnotations("url", offset, offset).firstOrNull()?.let { link ->
        runCatching { uri.openUri(link.item) }
    }
}

@Composable
private fun MarkdownBlockContent(block: AiMarkdownBlock) {
    SelectionContainer {
        Text(
            block.text,
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp),
            fontFamily = FontFamily.Monospace
        )
    }
}

private fun setRequestClock(clock: MutableState<Long>, value: Long) {
    clock.value = value
}

private fun getShownCount(shown: MutableState<Int>): Int = shown.value

private fun setShownCount(shown: MutableState<Int>, value: Int) {
    shown.value = value
}

@Composable
private fun showMoreLabel() {
    Text("さらに表示")
}
