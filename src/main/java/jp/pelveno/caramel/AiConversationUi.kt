/*
 * Builds the Compose screens for a personal AI chat: a history bar, the input tools, a Markdown
 * renderer and a card for each request. Every composable reads the shared AiState only to decide
 * what to show and which buttons are enabled. User actions go straight to PersonalAiController,
 * and the new AiState that results drives the next recomposition. Purely local UI state lives in
 * remembered MutableState values and is read or written through small helpers: whether the menu
 * and the dialog are open, how many sessions are listed, whether a card is expanded, and a ticking
 * clock. Markdown text is split into blocks by aiMarkdownBlocks and rendered per kind, and inline
 * spans from aiMarkdownInline become a clickable AnnotatedString.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

/**
 * History bar: 一覧 / 再開 / 現セッション削除, plus the save-state line.
 */
@Composable
fun AiHistoryBar(state: AiState, controller: PersonalAiController) {
    // Both flags are remembered without a key, so they survive recomposition but go back to false
    // whenever AiHistoryBar leaves the composition.
    val historyOpen = remember { mutableStateOf(false) }
    val deleteOpen = remember { mutableStateOf(false) }
    // Page size for the session menu. It starts at 20 and grows by 20 per "さらに表示" tap. Closing the
    // menu does not reset it, so reopening keeps the longer list.
    val shown = remember { mutableStateOf(20) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                // Anchors the DropdownMenu to the button's top-start corner. Opening is blocked
                // while busy, so the user cannot switch conversations during a request.
                OutlinedButton(
                    onClick = { setHistoryOpen(historyOpen, true) },
                    enabled = !state.busy,
                ) {
                    Text("履歴")
                }
                DropdownMenu(
                    expanded = isHistoryOpen(historyOpen),
                    onDismissRequest = { setHistoryOpen(historyOpen, false) },
                ) {
                    sessionMenuItems(state, shown, controller, historyOpen)
                }
            }
            // The plain "新規" button is disabled while historyError is set. In that case the only
            // way to start over is the error row's newConversation(discard = true).
            TextButton(
                onClick = { controller.newConversation() },
                enabled = !state.busy && state.historyError.isEmpty(),
            ) {
                Text("新規")
            }
            // Deleting needs a non-empty sessionId, because deleteCurrentSession acts on the
            // current session.
            TextButton(
                onClick = { setDeleteOpen(deleteOpen, true) },
                enabled = !state.busy && state.sessionId.isNotEmpty(),
            ) {
                Text("この会話を削除")
            }
        }
        // A save failure replaces the status caption with the error and two ways to recover:
        // retrySave, or newConversation with discard = true.
        if (state.historyError.isNotEmpty()) {
            Text(state.historyError, color = MaterialTheme.colors.error)
            Row(horizontalArrangement = Arrangement.Start) {
                TextButton(
                    onClick = { controller.retrySave() },
                    enabled = !state.busy,
                ) { Text("再試行") }
                TextButton(
                    onClick = { controller.newConversation(discard = true) },
                    enabled = !state.busy,
                ) { Text("別の会話を開く") }
            }
        } else {
            // The caption claims encrypted storage only after savedAt is set. Before that it only
            // says the conversation is on this device.
            Text(
                if (state.savedAt != null) "この端末に暗号化して保存済み" else "この端末の会話",
                style = MaterialTheme.typography.caption,
            )
        }
    }

    // The dialog sits outside the Column and is composed only while deleteOpen is true. Dismissing
    // it by tapping outside or pressing "やめる" just clears the flag.
    if (isDeleteOpen(deleteOpen)) {
        AlertDialog(
            onDismissRequest = { setDeleteOpen(deleteOpen, false) },
            confirmButton = { DeleteConfirmButton(controller, deleteOpen) },
            dismissButton = { DeleteCancelButton(deleteOpen) },
            title = { Text("この会話を削除しますか?") },
            text = { Text("この端末に保存された会話が削除されます。") },
        )
    }
}

@Composable
private fun DeleteConfirmButton(
    controller: PersonalAiController,
    deleteOpen: MutableState<Boolean>,
) {
    val dangerColors = ButtonDefaults.buttonColors(
        backgroundColor = MaterialTheme.colors.error,
        contentColor = MaterialTheme.colors.onError,
    )
    // The flag is cleared before deleteCurrentSession runs, so the dialog closes whatever the
    // deletion does to the state.
    Button(
        onClick = {
            setDeleteOpen(deleteOpen, false)
            controller.deleteCurrentSession()
        },
        colors = dangerColors,
    ) { Text("削除") }
}

@Composable
private fun DeleteCancelButton(deleteOpen: MutableState<Boolean>) {
    TextButton(onClick = { setDeleteOpen(deleteOpen, false) }) { Text("やめる") }
}

// The AiInputTools composable lays out the attach, camera, voice and selection buttons,
// the chips for attached files and references, and the input error text.
@Composable
fun AiInputTools(state: AiState, controller: PersonalAiController) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Attach and camera stop at 5 attachments (sizes 0–4 enable them). Voice and selection
            // are not limited by the attachment count.
            TextButton(onClick = { controller.input("attach") }, enabled = !state.busy && state.attachments.size < 5) {
                Text("添付")
            }
            TextButton(onClick = { controller.input("camera") }, enabled = !state.busy && state.attachments.size < 5) {
                Text("撮影")
            }
            TextButton(onClick = { controller.input("voice") }, enabled = !state.busy) {
                Text("音声")
            }
            TextButton(onClick = controller::useSelection, enabled = !state.busy) {
                Text("選択")
            }
        }
        // The chip row is composed only when there is something to list. Attachments and
        // references are separate lists removed by id through separate controller calls. A chip
        // tap removes the item, and no confirmation is asked.
        if (state.attachments.isNotEmpty() || state.references.isNotEmpty())
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            state.attachments.forEach { file ->
                OutlinedButton(
                    onClick = { controller.removeAttachment(file.id) },
                    enabled = !state.busy,
                ) {
                    Text(file.name, overflow = TextOverflow.Ellipsis)
                }
            }
            state.references.forEach { file ->
                OutlinedButton(
                    onClick = { controller.removeReference(file.id) },
                    enabled = !state.busy,
                ) {
                    Text(file.name, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // isNotBlank means an error message made only of whitespace is not shown.
        if (state.inputError.isNotBlank()) {
            Text(
                state.inputError,
                color = MaterialTheme.colors.error,
                style = MaterialTheme.typography.caption,
            )
        }
    }
}

/**
 * Each inline span pushes its style, plus a "url" annotation when it has a URL, appends its text,
 * then pops in reverse order so nothing leaks into the next span. When bold is true, an outer bold
 * style wraps all spans. The cache key leaves out heading, because heading only picks textStyle
 * below.
 */
@Composable private fun AiInlineText(value: String, modifier: Modifier = Modifier, bold: Boolean = false, heading: Int = 0) {
    val uriHandler = LocalUriHandler.current
    val base = MaterialTheme.colors.onSurface
    val accent = MaterialTheme.colors.primary
    val annotated = remember(value, base, accent, bold) {
        buildAnnotatedString {
            if (bold) pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            for (span in aiMarkdownInline(value)) {
                // Any kind not listed, plain text included, gets the base onSurface colour.
                val style = when (span.kind) {
                    "bold" -> SpanStyle(fontWeight = FontWeight.Bold)
                    "italic" -> SpanStyle(fontStyle = FontStyle.Italic)
                    "strike" -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                    "code" -> SpanStyle(fontFamily = FontFamily.Monospace, background = accent.copy(alpha = 0.08f))
                    "link" -> SpanStyle(color = accent, textDecoration = TextDecoration.Underline)
                    else -> SpanStyle(color = base)
                }
                pushStyle(style)
                val url = span.url
                // The annotation is pushed after the style, so the first pop closes the annotation
                // and the second closes the style. The builder pops the most recent push, so
                // reversing this order would mis-nest them.
                if (url != null) pushStringAnnotation(tag = "url", annotation = url)
                append(span.text)
                if (url != null) pop()
                pop()
            }
            if (bold) pop()
        }
    }
    // Heading levels 1–3 map to h5, h6 and subtitle1. Level 0 and anything above 3 use body1. All
    // are recoloured to onSurface.
    val textStyle = when (heading) {
        1 -> MaterialTheme.typography.h5
        2 -> MaterialTheme.typography.h6
        3 -> MaterialTheme.typography.subtitle1
        else -> MaterialTheme.typography.body1
    }.copy(color = base)
    ClickableText(
        text = annotated,
        modifier = modifier,
        style = textStyle,
        onClick = { offset ->
            // 装飾用途 (太字/コード/取り消し線) はクリックで何も起きない。URLに触れたときだけ開く。
            annotated.getStringAnnotations("url", offset, offset).firstOrNull()?.let { uriHandler.openUri(it.item) }
        }
    )
}

// Renders parsed markdown blocks as Compose content.
@Composable
fun AiMarkdown(text: String) {
    // Parsing is cached per text, so recomposition does not re-split the Markdown.
    val blocks = remember(text) { aiMarkdownBlocks(text) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
        for (block in blocks) {
            // Dispatches per block kind, and unknown kinds become a plain inline paragraph.
            // Headings pass block.level as the heading size. List items indent by 8 + level dp, so
            // level 0 gives 8dp and level 4 gives 12dp.
            when (block.kind) {
                "code" -> Surface(
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.06f),
                    shape = RoundedCornerShape(8.dp),
                    content = {
                        Column(modifier = Modifier.padding(12.dp).fillMaxWidth()) {
                            // The language label appears only when the block carries one.
                            // Otherwise the code starts at the top padding.
                            if (block.language.isNotEmpty()) {
                                Text(
                                    text = block.language,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.62f)
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                            }
                            // Code text is shown as is, without inline parsing, so Markdown
                            // markers inside code stay literal.
                            Text(
                                text = block.text,
                                fontSize = 13.sp,
                                fontFamily = FontFamily.Monospace,
                                color = MaterialTheme.colors.onSurface
                            )
                        }
                    }
                )
                "table" -> Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    // Row 0 is treated as the header: primary tint and SemiBold. Every cell is a
                    // fixed 180dp, padding included, so columns line up without measuring. A
                    // 3-column table is 540dp wide and scrolls sideways when the screen is
                    // narrower. Rows with fewer cells simply end shorter.
                    block.rows.forEachIndexed { rowIndex, row ->
                        Row {
                            row.forEach { cell ->
                                Surface(
                                    color = if (rowIndex == 0) MaterialTheme.colors.primary.copy(alpha = 0.09f) else MaterialTheme.colors.onSurface.copy(alpha = 0.03f),
                                    modifier = Modifier.width(180.dp).padding(1.dp)
                                ) {
                                    Text(
                                        text = cell,
                                        modifier = Modifier.padding(8.dp),
                                        fontSize = 12.sp,
                                        fontWeight = if (rowIndex == 0) FontWeight.SemiBold else FontWeight.Normal,
                                        color = MaterialTheme.colors.onSurface
                                    )
                                }
                            }
                        }
                    }
                }
                "heading" -> AiInlineText(block.text, modifier = Modifier.padding(top = 6.dp), bold = true, heading = block.level)
                "list" -> AiInlineText(block.text, modifier = Modifier.padding(start = (8 + block.level).dp))
                "quote" -> Surface(
                    color = MaterialTheme.colors.primary.copy(alpha = 0.05f),
                    content = {
                        Row(modifier = Modifier.height(IntrinsicSize.Min).fillMaxWidth()) {
                            // IntrinsicSize.Min on the Row gives the bar a bounded height. That
                            // lets fillMaxHeight match the quoted text instead of collapsing. The
                            // quote text itself is not inline-parsed.
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .padding(end = 10.dp)
                                    .width(3.dp)
                                    .background(MaterialTheme.colors.primary)
                            )
                            Text(
                                text = block.text,
                                modifier = Modifier.padding(10.dp).fillMaxWidth(),
                                fontSize = 13.sp,
                                fontStyle = FontStyle.Italic,
                                color = MaterialTheme.colors.onSurface.copy(alpha = 0.74f)
                            )
                        }
                    }
                )
                "rule" -> Divider(modifier = Modifier.padding(vertical = 6.dp))
                else -> AiInlineText(block.text)
            }
        }
    }
}

@Composable
private fun ColumnScope.sessionMenuItems(
    state: AiState,
    shown: MutableState<Int>,
    controller: PersonalAiController,
    historyOpen: MutableState<Boolean>
) {
    // Lists only the first `shown` sessions, marks the current one with ✓ and cuts titles to 36
    // characters. Choosing one closes the menu before openConversation runs.
    for (session in state.sessions.take(getShownCount(shown))) {
        TextButton(onClick = { setHistoryOpen(historyOpen, false); controller.openConversation(session.id) }) {
            Text((if (session.id == state.sessionId) "✓ " else "") + session.title.take(36))
        }
    }
    // Reveal the next page of 20 sessions.
    if (getShownCount(shown) < state.sessions.size) TextButton(onClick = { setShownCount(shown, getShownCount(shown) + 20) }) { showMoreLabel() }
    // Paging example: with 45 sessions, the more button shows at 20 and 40. At 60, take() returns
    // all 45 and the button disappears. The empty message appears only when there are no sessions
    // at all.
    if (state.sessions.isEmpty()) Text("保存済みの会話はありません", modifier = Modifier.padding(12.dp))
}

@Composable
private fun RowScope.attachmentName(file: AiAttachment) = Text(file.name.take(30) + " ×")

@Composable
private fun RowScope.referenceName(file: AiFileReference) = Text("参照：" + file.name.take(30) + " ×")

/**
 * These helpers only read or write .value. A write recomposes whatever read that state.
 */
private fun setHistoryOpen(historyOpen: MutableState<Boolean>, value: Boolean) {
    historyOpen.value = value
}

private fun setDeleteOpen(deleteOpen: MutableState<Boolean>, value: Boolean) {
    deleteOpen.value = value
}

private fun isHistoryOpen(historyOpen: MutableState<Boolean>): Boolean = historyOpen.value

private fun isDeleteOpen(deleteOpen: MutableState<Boolean>): Boolean = deleteOpen.value

// Opens the "url" annotation at the clicked offset, ignoring failures.
private fun openAnnotatedLink(annotated: AnnotatedString, uri: UriHandler, offset: Int) {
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

@Composable
private fun AiMarkdownCell(cell: String, index: Int) {
    AiInlineText(cell, modifier = Modifier.padding(8.dp), bold = index == 0)
}

@Composable
private fun AiMarkdownQuote(block: AiMarkdownBlock) {
    AiInlineText("▎ ${block.text}", modifier = Modifier.padding(8.dp))
}

@Composable
private fun RowScope.AiRequestCardSummary(
    message: AiChatMessage,
    saved: Int,
    unresolved: Int,
) {
    // Example: 5 operations with 3 completed and 1 failed give "実行記録 5件 · 完了 3 · 要確認 1". The
    // remaining pending operation appears in neither count.
    Text("実行記録 ${message.operations.size}件 · 完了 $saved · 要確認 $unresolved")
}

@Composable
fun AiRequestCard(message: AiChatMessage, state: AiState, controller: PersonalAiController) {
    val id = message.id
    // Keyed by message id, so a different message shown in this slot starts collapsed and with a
    // fresh clock.
    val expanded = remember(id) { mutableStateOf(false) }
    // Refreshed once a second while the request is running or executing.
    val clock = remember(id) { mutableStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever the phase changes. Leaving running/executing cancels the old
    // coroutine, which is the only way the endless loop ends. For other phases nothing ticks and
    // the clock keeps its last value.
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
        // The status card needs a requestId, while the reply text is checked separately. So a
        // message can show the card, the text, both or neither.
        if (message.requestId != null) {
            androidx.compose.material.Surface(
                shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                color = MaterialTheme.colors.primary.copy(alpha = 0.06f),
            ) {
                AiRequestCardContent(message, state, expanded, controller, clock)
            }
        }
        // The AI's own text reply, rendered as Markdown, plus a copy button.
        if (message.text.isNotBlank()) {
            AiMarkdown(message.text)
            // The copy action is rebuilt only when the clipboard or message changes. It copies the
            // raw Markdown source, not the rendered text.
            val copy = remember(clipboard, message) {
                { clipboard.setText(androidx.compose.ui.text.AnnotatedString(message.text)) }
            }
            androidx.compose.material.TextButton(onClick = copy) { Text("コピー", style = MaterialTheme.typography.caption) }
        }
    }
}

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
    // Only the request that AiState currently tracks (matching requestId) shows the live stage
    // text. Other running messages show a generic "処理中". A completed request with any failed or
    // unconfirmed operation gets the partial label. Every unlisted phase, "error" included, reads
    // "失敗". Only error, unconfirmed and incomplete are drawn in the error colour.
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
    // The indeterminate bar shows only while the clock ticks. Elapsed time above is cut to whole
    // seconds: startedAt 10_000 and clock 43_500 with no endedAt give 33秒. coerceAtLeast keeps it
    // at 0 if the clock reads earlier than startedAt.
    if (message.phase in setOf("running", "executing")) {
      LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    val saved = message.operations.count { it.status == "completed" }
    // Here "confirmation" counts as unresolved, but the completed label above checks only failed
    // and unconfirmed. Statuses outside these sets land in neither count.
    val unresolved = message.operations.count { it.status in setOf("failed", "unconfirmed", "confirmation") }
    // The summary doubles as the expand toggle and exists only when there are operations.
    if (message.operations.isNotEmpty()) {
      TextButton(onClick = { expanded.value = !expanded.value }) {
        AiRequestCardSummary(message, saved, unresolved)
      }
    }
    // Each line shows a status mark (✓ completed, ! failed, ? unconfirmed or confirmation, …
    // otherwise), the label from actionLabel and the summary. An empty summary falls back to
    // "処理中".
    if (expanded.value) message.operations.forEach { operation ->
      Text(
        "${when (operation.status) { "completed" -> "✓"; "failed" -> "!"; "unconfirmed", "confirmation" -> "?"; else -> "…" }} ${PersonalAiController.actionLabel(operation.name)}：${operation.summary.ifEmpty { "処理中" }}",
        style = MaterialTheme.typography.caption,
      )
    }
    // Both recovery buttons are disabled while busy. Continue also needs the paused phase and
    // state.canContinue.
    if (message.interrupted) {
      OutlinedButton(onClick = { controller.checkInterrupted(message.id) }, enabled = !state.busy) { Text("状態を確認") }
    }
    if (message.phase == "paused" && state.canContinue) {
      OutlinedButton(onClick = controller::continueRequest, enabled = !state.busy) { Text("続行") }
    }
  }
}
