/*
 * Shows feedback for file operations: FileFeedbackLayout draws a snackbar host over the caller's
 * content and turns each non-progress notice into a snackbar, then reports that notice's id back.
 * FileActivityIndicator draws a small status row with a spinner and one line of text. Progress
 * notices never become snackbars and appear only as the indicator's text.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun FileFeedbackLayout(
    notice: FileNotice?,
    onDismiss: (String) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Lets the running effect call the latest onDismiss without restarting when the caller passes
    // a new lambda.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val snackbarHostState = remember { SnackbarHostState() }

    // The effect is keyed on the id, so a new notice cancels any snackbar still waiting for the
    // old one, which then skips its dismiss callback.
    LaunchedEffect(notice?.id) {
        val current = notice ?: return@LaunchedEffect
        if (current.kind == FileNoticeKind.PROGRESS) return@LaunchedEffect
        val duration = if (current.kind == FileNoticeKind.ERROR) SnackbarDuration.Indefinite else SnackbarDuration.Short
        // Error notices stay until the close action is pressed, while others time out.
        // showSnackbar suspends until either happens, so the id is reported only afterwards.
        snackbarHostState.showSnackbar(current.message, actionLabel = "閉じる", duration = duration)
        currentOnDismiss(current.id)
    }

    Box(modifier = modifier) {
        content()
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 24.dp, bottom = 68.dp)
                .widthIn(max = 620.dp)
                .testTag("file-notice"),
            snackbar = { data -> Snackbar(snackbarData = data) },
        )
    }
}

@Composable
fun FileActivityIndicator(state: ScreenState, modifier: Modifier = Modifier) {
    val progress = state.fileNotice?.takeIf { it.kind == FileNoticeKind.PROGRESS }?.message
    // A progress message always wins. Otherwise state.message shows only while busy, cached or
    // without a listing, so an idle loaded screen shows no text.
    val message = progress ?: state.message.takeIf { state.busy || state.cached || state.listing == null }
    Row(
        modifier = modifier.height(32.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner follows busy on its own, so it can appear without any text.
        if (state.busy) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        }
        if (message != null) {
            Text(
                text = message,
                style = MaterialTheme.typography.caption,
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.72f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
