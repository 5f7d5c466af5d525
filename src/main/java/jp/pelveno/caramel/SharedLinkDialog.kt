/*
 * Shows a dialog where the user pastes a shared-folder link and either opens it in the browser or,
 * when a profile and scope exist, opens it in the app. Both actions, and dismissal, go through
 * DesktopController with the trimmed text. Busy flags and the message shown come from ScreenState.
 * Two helpers follow: a strict shape check for xdrive.jp share URLs, and a mapping from API error
 * codes to user messages.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.net.URI

@Composable
fun SharedLinkDialog(
    state: ScreenState,
    controller: DesktopController,
) {
    // Keyed on state.scope?.context, so the pasted text resets to empty whenever that context
    // changes, including to or from null.
    var linkText by remember(state.scope?.context) { mutableStateOf("") }
    // Remembered per controller so recompositions pass the same dismiss handler to the dialog.
    val dismiss = remember(controller) { DismissSharedLink(controller) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("共有フォルダーのURLを開く") },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 280.dp, max = 560.dp),
            ) {
                Text(
                    "届いたリンクを貼り付けてください。ログインせずに、ブラウザーで共有先を開きます。",
                )
                Spacer(Modifier.height(14.dp))
                // Disabled while either shared-link busy flag is set, so the text cannot change
                // during a pending request.
                OutlinedTextField(
                    value = linkText,
                    onValueChange = { linkText = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("shared-link-input"),
                    enabled = !state.sharedLinkBusy && !state.sharedLinkBrowserBusy,
                    label = { Text("共有リンク") },
                    placeholder = { Text("https://") },
                    singleLine = true,
                )
                // When both flags are set, the browser message wins over the folder-check message.
                if (state.sharedLinkBusy || state.sharedLinkBrowserBusy) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        if (state.sharedLinkBrowserBusy) {
                            "ブラウザーを開いています。"
                        } else {
                            "共有フォルダーを確認しています。"
                        },
                    )
                }
                state.sharedLinkMessage?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, modifier = Modifier.testTag("shared-link-message"))
                }
                // The in-app button appears only when both profile and scope are non-null. It is
                // gated on the general busy and authBusy flags plus browser busy, not on
                // sharedLinkBusy.
                if (state.profile != null && state.scope != null) {
                    TextButton(
                        onClick = { controller.openSharedLink(linkText.trim()) },
                        modifier = Modifier.testTag("open-shared-link-in-app"),
                        enabled = linkText.isNotBlank() &&
                            !state.busy &&
                            !state.authBusy &&
                            !state.sharedLinkBrowserBusy,
                    ) {
                        Text("アプリ内で開く")
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { controller.openPublicSharedLink(linkText.trim()) },
                modifier = Modifier.testTag("open-shared-link"),
                enabled = linkText.isNotBlank() &&
                    !state.sharedLinkBusy &&
                    !state.sharedLinkBrowserBusy,
            ) {
                Text("開く")
            }
        },
        dismissButton = {
            TextButton(onClick = controller::dismissSharedLink) {
                Text("閉じる")
            }
        },
    )
}

internal fun isXdriveSharedLink(value: String): Boolean =
    runCatching {
        val uri = URI(value)
        value.length <= 4096 &&
            uri.scheme == "https" &&
            uri.host != null &&
            uri.host.matches(Regex("[a-z0-9][a-z0-9-]{0,62}\\.xdrive\\.jp")) &&
            uri.port == -1 &&
            uri.userInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.rawPath.matches(Regex("/(?:index\\.php/)?s/[A-Za-z0-9_-]{1,128}/?"))
    }.getOrDefault(false)

/**
 * Only ApiError codes are mapped. Any other exception gives a null code, and it falls to the retry
 * message, as do unknown codes.
 */
internal fun sharedLinkFailure(error: Exception) =
    when ((error as? ApiError)?.code) {
        "access_denied", "share_not_accessible" ->
            "このドライブでは共有先を開けません。共有した職員にアクセス権を確認してもらってください。"

        "invalid_input", "invalid_share_link" ->
            "Xdriveの共有リンクを、そのまま貼り付けてください。"
        "unsupported" ->
            "共有リンクを開く準備がまだできていません。職員にアプリの更新を確認してもらってください。"
        "share_unavailable" ->
            "この共有リンクは現在利用できません。共有した職員に確認してください。"
        "share_upload_only" ->
            "このリンクは提出専用です。ブラウザーで開いて提出できます。"
        "share_not_folder" ->
            "このリンクはフォルダーではありません。提出先のフォルダーのリンクを確認してください。"
        "share_password_required" ->
            "このリンクにはパスワードが必要です。共有した職員に、アプリで開ける場所を確認してください。"
        else ->
            "共有先に接続できませんでした。少し待って「開く」を押してください。"
    }
