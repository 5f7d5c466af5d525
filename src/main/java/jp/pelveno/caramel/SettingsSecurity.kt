/*
 * Renders the account security section of the drive settings screen as a Compose function that
 * reads controller.state and sends each change through controller.change as an action name plus a
 * secrets map. The current password typed at the top goes into every request, so the ready flag
 * gates each action on it being non-empty. Password change, TOTP disable and backup-code
 * regeneration first pass through confirm, whose SettingConfirmation carries the change in its
 * trailing lambda. TOTP begin and enable call the controller directly. The TOTP key and the backup
 * codes appear only while the controller holds them in state.secrets.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.nio.file.Files

import javax.swing.JFileChooser

/**
 * Most inputs and buttons combine enabled with page.securityReady. The copy, save-to-file and
 * clear buttons set no enabled value, so they stay clickable regardless.
 */
@Composable
fun SettingsSecurity(
    controller: DriveSettingsController,
    enabled: Boolean,
    confirm: (SettingConfirmation) -> Unit,
) {
    val state = controller.state
    // With no page, nothing is drawn and the remembered fields below leave composition, so they
    // start empty again once a page arrives.
    val page = state.page ?: return
    var current by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var repeated by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var feedback by remember { mutableStateOf<String?>(null) }
    // Every security action needs this to be true. For example, enabled and securityReady both
    // true but an empty current password leaves all action buttons disabled.
    val ready = enabled && page.securityReady && current.isNotEmpty()

    // Clear the typed credentials whenever the controller posts a notice.
    LaunchedEffect(state.notice) {
        // The effect also runs on first composition and whenever the notice returns to null. This
        // check keeps those runs from wiping input. The feedback text is not reset here.
        if (state.notice != null) {
            current = ""
            password = ""
            repeated = ""
            code = ""
        }
    }

    // This hint is only extra text. The fields below still render whether or not setup is ready,
    // just disabled through page.securityReady.
    if (!page.securityReady) {
        Text("この本人の接続設定が完了すると、セキュリティ設定を変更できます。")
    }
        Text("Googleログインとは別の、Xdriveアカウントの設定です。変更時にXdriveの現在のパスワードを確認します。")
        OutlinedTextField(
            value = current,
            onValueChange = { current = it.take(4096) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && page.securityReady,
            label = { Text("現在のXdriveパスワード") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )

        Text("パスワードを変更", style = MaterialTheme.typography.subtitle1)
        OutlinedTextField(
            value = password,
            onValueChange = { password = it.take(4096) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && page.securityReady,
            label = { Text("新しいパスワード（10文字以上）") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        OutlinedTextField(
            value = repeated,
            onValueChange = { repeated = it.take(4096) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && page.securityReady,
            label = { Text("新しいパスワード（確認）") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        // For example, password "abc" with repeated "abc" enables the button once ready holds. A
        // whitespace-only password or a mismatch keeps it disabled.
        val canChangePassword = ready && password.isNotBlank() && password == repeated
        Button(
            onClick = {
                confirm(
                    SettingConfirmation(
                        title = "パスワードを変更",
                        message = "${page.targetUid} のXdriveパスワードを変更します。",
                    ) {
                        // This runs only if the user accepts the confirmation. The new password
                        // goes in secrets together with the current one.
                        controller.change(
                            action = "password",
                            secrets = mapOf(
                                "current_password" to current,
                                "new_password" to password,
                            )
                        )
                    }
                )
            },
            enabled = canChangePassword,
        ) { Text("パスワードを変更") }

        Divider()
        Text("二要素認証（TOTP）", style = MaterialTheme.typography.subtitle1)
        // The label reads enabled only when the details value is exactly the string "2". A missing
        // key or any other value counts as inactive.
        val active = page.details["totp_state"] == "2"
        Text(if (active) "有効" else "無効")
        // An issued key takes precedence over the active flag. The chain is: key present shows
        // enrollment, otherwise inactive offers begin, otherwise disable is offered.
        val secret = state.secrets["totp_secret"]
        if (secret != null) {
            Text("認証アプリへ次のキーを登録してください。種類は時間ベース、6桁です。キーはこの画面を閉じると消えます。")
            SelectionContainer {
                Text(secret, style = MaterialTheme.typography.subtitle1)
            }
            TextButton(
                onClick = {
                    feedback = runCatching {
                        // Any exception from the AWT clipboard is caught by runCatching and
                        // reported as the failure message instead of crashing the click handler.
                        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(secret), null)
                        "キーをコピーしました。"
                    }.getOrDefault("コピーできませんでした。")
                },
            ) { Text("キーをコピー") }
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { Text("確認コード") },
                singleLine = true,
            )
            // The code must be exactly six digits. Unlike disable, enabling goes straight to the
            // controller with no confirmation step.
            val canEnableTotp = ready && code.length == 6
            Button(
                onClick = {
                    controller.change(
                        action = "totp_enable",
                        secrets = mapOf(
                            "current_password" to current,
                            "code" to code,
                        )
                    )
                },
                enabled = canEnableTotp,
            ) { Text("二要素認証を有効化") }
            Text("有効化後は、下の復旧コードを保存してください。", color = LocalCaramelPalette.current.muted)
        } else if (!active) {
            // Asks the controller to issue a new key. Once state.secrets holds totp_secret, the
            // enrollment branch above replaces this button.
            Button(
                onClick = {
                    controller.change(
                        action = "totp_begin",
                        secrets = mapOf("current_password" to current)
                    )
                },
                enabled = ready,
            ) { Text("新しいキーを表示") }
        } else {
            TextButton(
                onClick = {
                    confirm(
                        SettingConfirmation(
                            title = "二要素認証を無効にする",
                            message = "Xdriveのログインで認証アプリのコードを求めなくなります。",
                        ) {
                            controller.change(
                                action = "totp_disable",
                                secrets = mapOf("current_password" to current)
                            )
                        }
                    )
                },
                enabled = ready,
            ) { Text("二要素認証を無効化") }
        }

        Divider()
        Text("復旧コード", style = MaterialTheme.typography.subtitle1)
        // Both counts default to "0" when the details lack the key and are shown as raw strings,
        // not parsed.
        val total = page.details["backup_total"] ?: "0"
        val used = page.details["backup_used"] ?: "0"
        Text("発行済み ${total}個 · 使用済み ${used}個")
        Text("認証アプリを使えなくなったときのために、安全な場所へ保存してください。再生成すると以前のコードは使えなくなります。")
        Button(
            onClick = {
                confirm(
                    SettingConfirmation(
                        title = "復旧コードを生成",
                        message = "新しい復旧コードを生成します。以前のコードは無効になります。",
                    ) {
                        controller.change(
                            action = "backup_codes",
                            secrets = mapOf("current_password" to current)
                        )
                    }
                )
            },
            enabled = ready,
        ) { Text("復旧コードを生成") }

        val codes = state.secrets["backup_codes"]
        if (codes != null) {
            SelectionContainer {
                Text(codes)
            }
            // The save and clear buttons appear only while backup codes are held, and neither
            // depends on enabled.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = {
                        val chooser = JFileChooser().apply {
                            // This only pre-fills the suggested name in the dialog. The user may
                            // pick any path.
                            selectedFile = File("Xdrive-${page.targetUid}-復旧コード.txt")
                        }
                        if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                            val target = chooser.selectedFile.toPath()
                            // Defined locally so the overwrite-confirmed path and the new-file
                            // path share one write and one feedback message.
                            fun save() {
                                feedback = runCatching {
                                    // Writes a header line with the uid, a blank line, the codes
                                    // and a trailing newline, replacing any existing content. Any
                                    // I/O error becomes the failure message.
                                    Files.writeString(target, "Xdrive ${page.targetUid}\n\n$codes\n")
                                    "復旧コードを保存しました。"
                                }.getOrDefault("保存できませんでした。")
                            }
                            // An existing file is only replaced after a second confirmation. The
                            // write happens later, when that confirmation's action runs.
                            if (Files.exists(target)) {
                                confirm(
                                    SettingConfirmation(
                                        title = "ファイルを上書き",
                                        message = "${target.fileName} を上書きします。",
                                    ) {
                                        save()
                                    }
                                )
                            } else {
                                save()
                            }
                        }
                    },
                ) { Text("ファイルへ保存") }
                // Asks the controller to clear its held secrets. The codes disappear from this
                // screen only once backup_codes is gone from state.secrets.
                TextButton(
                    onClick = {
                        controller.clearSecrets()
                    },
                ) { Text("コードを画面から消す") }
            }
        }
        // Shows the latest copy or save result. It stays until the next copy or save, since
        // notices do not clear it.
        feedback?.let { Text(it, color = LocalCaramelPalette.current.muted) }
}
