/*
 * Turns a failed sharing request's exception into a Japanese message shown to the user.
 */
package jp.pelveno.caramel

internal fun sharingError(error: Exception): String {
    // A non-ApiError gives a null code, which, like any unlisted code, gets the generic reload
    // message.
    return when ((error as? ApiError)?.code) {
        "auth_required", "scope_changed" -> "接続が更新されました。画面を閉じて開き直してください。"
        "access_denied" -> "この共有・権限を変更する権限がありません。"
        "file_changed", "file_unavailable" -> "この項目は移動または削除されています。画面を閉じて一覧を更新してください。"
        "sharing_changed" -> "別の操作で設定が変わりました。再読込してから編集してください。"
        "invalid_input", "share_rejected" -> "Xdriveが設定を受け付けませんでした。対象者・権限・パスワード・期限を確認してください。"
        "outcome_unknown" -> "保存結果を確認できません。再読込して現在の設定を確認してください。"
        else -> "設定を取得できませんでした。再読込してください。"
    }
}
