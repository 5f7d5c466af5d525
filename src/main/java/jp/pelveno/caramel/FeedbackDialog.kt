/*
 * Shows a Compose desktop dialog for sending feedback, a separate confirmation dialog for an AI
 * action, and a Swing file picker for attaching an image. FeedbackDialog, FeedbackForm and
 * FeedbackButtons draw everything from a FeedbackState and send edits, category picks, image
 * removal, submits, status checks and dismissal to FeedbackController. They keep no state of their
 * own beyond scroll positions and a cached preview bitmap. The status string decides which parts
 * and buttons appear, and the busy flag disables input while work is running. Adding an image goes
 * through the onChooseImage callback, which a caller can wire to chooseFeedbackImage, and from
 * there to controller.loadImage.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import java.awt.Frame
import java.io.FileInputStream

import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

import org.jetbrains.skia.Image as SkiaImage

/**
 * Opens a modal Swing chooser over the given frame and does nothing if the user cancels or closes
 * it. The extension filter only narrows what the chooser lists, so the bytes are not checked to be
 * an image here.
 */
fun chooseFeedbackImage(window: Frame, controller: FeedbackController) {
    val chooser = JFileChooser().apply {
        fileFilter = FileNameExtensionFilter(
            "画像（PNG・JPEG・GIF・WebP）",
            "png",
            "jpg",
            "jpeg",
            "gif",
            "webp",
        )
    }
    if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
        val file = chooser.selectedFile
        // The file is read inside the lambda handed to loadImage rather than before the call, so
        // when and how that read runs is up to the controller.
        controller.loadImage { feedbackImage(file.name, readFeedbackBytes(FileInputStream(file))) }
    }
}

@Composable
fun FeedbackDialog(state: FeedbackState, controller: FeedbackController, onChooseImage: () -> Unit) {
    // Nothing is composed while the dialog is closed, so hiding it is just a matter of the state
    // flipping opened to false.
    if (!state.opened) return
    val density = LocalDensity.current
    val windowSize = LocalWindowInfo.current.containerSize
    // The dialog fills the window minus a 48dp margin, clamped to a range. For example, a window
    // 1000px wide at density 2 is 500dp, giving 452dp, which is inside 280..640. A 300dp window
    // would give 252dp and is raised to 280dp.
    val dialogWidth = with(density) { (windowSize.width.toDp() - 48.dp).coerceIn(280.dp, 640.dp) }
    val dialogHeight = with(density) { (windowSize.height.toDp() - 48.dp).coerceIn(240.dp, 760.dp) }
    // usePlatformDefaultWidth = false is what lets the explicit width and height on the Surface
    // take effect. The dismiss reference is remembered per controller, so the same lambda instance
    // is passed on each recomposition.
    Dialog(
        onDismissRequest = remember(controller) { controller::dismiss },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.width(dialogWidth).height(dialogHeight),
            shape = RoundedCornerShape(20.dp),
        ) {
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("ご意見・お問い合わせ", style = MaterialTheme.typography.h6, fontWeight = FontWeight.Bold)
                Divider()
                // weight(1f) gives the form whatever height is left between the two dividers, and
                // the form scrolls inside that space, so the title and buttons stay visible.
                FeedbackForm(
                    state = state,
                    controller = controller,
                    onChooseImage = onChooseImage,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
                Divider()
                FeedbackButtons(state = state, controller = controller)
            }
        }
    }
}

@Composable
fun AiUserConfirmationDialog(
    value: AiAdminConfirmation,
    busy: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val density = LocalDensity.current
    val windowSize = LocalWindowInfo.current.containerSize
    val dialogWidth = with(density) { (windowSize.width.toDp() - 48.dp).coerceIn(280.dp, 640.dp) }
    val dialogHeight = with(density) { (windowSize.height.toDp() - 48.dp).coerceIn(220.dp, 520.dp) }
    // The lambda is keyed on busy, so it is rebuilt when busy changes. A cached copy would
    // otherwise keep the old busy value and let outside clicks cancel during work.
    Dialog(
        onDismissRequest = remember(busy, onCancel) { { if (!busy) onCancel() } },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.width(dialogWidth).height(dialogHeight),
            shape = RoundedCornerShape(20.dp),
        ) {
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(value.title, style = MaterialTheme.typography.h6, fontWeight = FontWeight.Bold)
                Divider()
                // Only this middle column scrolls and it takes the remaining height, so long text
                // cannot push the buttons out of the dialog.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .testTag("ai-user-confirmation"),
                ) {
                    Text(value.text)
                    if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                Divider()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons are disabled while busy, matching the dismiss guard above, so
                    // the user cannot cancel or confirm while work is in progress.
                    TextButton(
                        onClick = onCancel,
                        enabled = !busy,
                        modifier = Modifier.heightIn(min = 48.dp),
                        content = { AiConfirmationCancelIcon() },
                    )
                    Button(
                        onClick = onConfirm,
                        enabled = !busy,
                        modifier = Modifier.heightIn(min = 48.dp).testTag("ai-user-confirm"),
                    ) { Text(value.button) }
                }
            }
        }
    }
}

@Composable
private fun FeedbackImagePreview(image: FeedbackImage) {
    // The bitmap is decoded once per image value. A decode failure is caught and becomes null
    // instead of an exception during composition.
    val bitmap = remember(image) {
        runCatching { SkiaImage.makeFromEncoded(image.bytes).toComposeImageBitmap() }.getOrNull()
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "添付画像",
            modifier = Modifier.size(72.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        // The fallback takes the same 72dp box as the preview, so the row layout does not shift
        // when the bytes can't be decoded.
        Text("画像", modifier = Modifier.size(72.dp))
    }
}

@Composable
fun FeedbackForm(
    state: FeedbackState,
    controller: FeedbackController,
    onChooseImage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).testTag("feedback-body"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
            // Once sent, only the thank-you text is shown. The progress bar below still renders if
            // busy, and the message below is hidden.
            if (state.status == "sent") {
                Text("送信しました", style = MaterialTheme.typography.h5, fontWeight = FontWeight.Bold)
                Text("ご意見をありがとうございます。システム管理者へ送信しました。")
            } else {
        state.sender?.let {
            // With a blank name the email becomes the bold heading. The caption line appears only
            // when there is a name, so the email is never shown twice.
            Text(it.name.ifBlank { it.email }, fontWeight = FontWeight.Bold)
            if (it.name.isNotBlank()) {
                Text(it.email, style = MaterialTheme.typography.caption)
            }
        }
            Text("どのような内容ですか？", fontWeight = FontWeight.Bold)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each entry is destructured into a key, which is sent to the controller and used
                // in the test tag, and a label, which is displayed.
                FEEDBACK_CATEGORIES.forEach { (key, label) ->
                    OutlinedButton(
                        onClick = { controller.category(key) },
                        enabled = !state.busy,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("feedback-category-$key")
                            .semantics(mergeDescendants = false) {
                                // Selection is exposed to accessibility as a radio button's
                                // selected state, and shown visually by the check-mark prefix on
                                // the label.
                                selected = state.category == key
                                role = Role.RadioButton
                            },
                    ) { Text(if (state.category == key) "✓ $label" else label) }
                }
            }
            OutlinedTextField(
                value = state.content,
                onValueChange = controller::content,
                modifier = Modifier.fillMaxWidth().testTag("feedback-content"),
                label = { Text("内容") },
                placeholder = { Text("不具合、改善要望、使い方の質問など") },
                enabled = !state.busy,
                maxLines = 12,
                minLines = 5,
            )
            // This counter only displays String.length, which counts UTF-16 units, against 5000.
            // Nothing in this text field limits the input length.
            Text(
                "${state.content.length} / 5000",
                style = MaterialTheme.typography.caption,
                modifier = Modifier.align(Alignment.End),
            )
            // The block inside let ends with a Row, so it yields Unit, which is not null. The
            // elvis branch that shows the add button therefore runs only when state.image is null.
            state.image?.let { image ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FeedbackImagePreview(image)
                    Column(Modifier.weight(1f)) {
                        Text(image.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // This rounds the size up to whole kilobytes. For example, 1 byte gives 1
                        // KB, 1024 bytes give 1 KB, and 1025 bytes give 2 KB. An empty array gives
                        // 0 KB.
                        Text("${(image.bytes.size + 1023) / 1024} KB", style = MaterialTheme.typography.caption)
                    }
                    TextButton(
                        onClick = controller::removeImage,
                        enabled = !state.busy,
                        modifier = Modifier.heightIn(min = 48.dp).testTag("feedback-remove-image"),
                        content = { FeedbackRemoveImageIcon() },
                    )
                }
            } ?: OutlinedButton(
                onClick = onChooseImage,
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("feedback-add-image"),
                content = { FeedbackAddImageIcon() },
            )
            Text(
                "送信先：システム管理者\n名前・メールアドレスと、入力した内容・添付画像を送ります。",
                style = MaterialTheme.typography.caption,
            )
        }
        // The progress bar and message sit outside the sent/unsent branch, so they appear in both
        // views, except that the message is suppressed after a send.
        if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (state.message.isNotBlank() && state.status != "sent") {
            Text(
                state.message,
                modifier = Modifier.testTag("feedback-message"),
            )
        }
    }
}

@Composable
fun FeedbackButtons(state: FeedbackState, controller: FeedbackController) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Closing is also disabled while busy. Its label switches after a successful send.
        TextButton(
            onClick = controller::dismiss,
            enabled = !state.busy,
            modifier = Modifier.heightIn(min = 48.dp).testTag("feedback-close"),
        ) { Text(if (state.status == "sent") "閉じる" else "やめる") }
        // Checking status is offered when the outcome of an earlier send is uncertain: unknown,
        // sending, or expired.
        if (state.status in setOf("unknown", "sending", "expired")) {
            OutlinedButton(
                onClick = controller::checkStatus,
                enabled = !state.busy,
                modifier = Modifier.heightIn(min = 48.dp).testTag("feedback-check"),
                content = { FeedbackCheckIcon() },
            )
        }
        // When the status is expired, sending is not offered, so the user can only check status or
        // close. A send also needs non-blank content.
        if (state.status !in setOf("sent", "expired")) {
            Button(
                onClick = controller::submit,
                enabled = !state.busy && state.content.isNotBlank(),
                modifier = Modifier.heightIn(min = 48.dp).testTag("feedback-send"),
            ) {
                // For unknown, sending or not_found the button is labelled as a retry with the
                // same content. Any other status that is not sent or expired gets the plain send
                // label.
                Text(if (state.status in setOf("unknown", "sending", "not_found")) "同じ内容で再試行" else "送信する")
            }
        }
    }
}

/**
 * The icon-only buttons take their accessible label from the content description of these icons.
 */
@Composable
private fun FeedbackAddImageIcon() = Icon(Icons.Outlined.AddPhotoAlternate, "画像を添付")

@Composable
private fun FeedbackRemoveImageIcon() = Icon(Icons.Outlined.Close, "画像を外す")

@Composable
private fun FeedbackCheckIcon() = Icon(Icons.Outlined.Refresh, "送信状況を確認")

@Composable
private fun AiConfirmationCancelIcon() = Icon(Icons.Outlined.Close, "キャンセル")
