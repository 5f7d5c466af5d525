/*
 * Turns an exception into a Japanese user-facing message by its ApiError code, with a generic
 * retry message for all other errors.
 */
package jp.pelveno.caramel

fun resourceError(error: Exception): String {
    return when ((error as? ApiError)?.code) {
        "access_denied" -> "この操作の権限がありません。"
        "restore_conflict" -> "元の場所に同名の項目があるか、復元先が使えません。"
        "trash_changed", "scope_changed" -> "一覧の有効期限か内容が変わりました。再読込してください。"
        "outcome_unknown" -> "結果を確認できませんでした。再読込して現況を確認してください。"
        else -> "取得・操作を完了できませんでした。接続を確認して再読込してください。"
    }
}
