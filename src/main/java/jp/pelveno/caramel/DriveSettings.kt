/*
 * Maps each settings section key to its Japanese title in insertion order, and turns a failed
 * settings call into a Japanese message for the user.
 */
package jp.pelveno.caramel

val driveSettingsSections = linkedMapOf(
	"profile" to "個人情報",
	"security" to "パスワード・二要素認証",
	"activity" to "自分の通知",
	"sharing" to "共有ポリシー",
	"password_policy" to "パスワード規則",
	"theme" to "Xdriveのテーマ",
	"activity_defaults" to "通知の既定値",
	"tags" to "タグ",
	"groupfolders" to "グループフォルダ",
	"impersonate" to "代理ログイン"
)

/**
 * Only ApiError codes are matched; any other exception, or an unlisted code, falls through to
 * sharingError.
 */
fun settingsError(error: Exception): String = when ((error as? ApiError)?.code) {
	"access_denied" -> "設定の操作権限または現在のパスワードを確認できませんでした。"
	"invalid_input", "settings_rejected" -> "設定が受け付けられませんでした。入力内容・現在のパスワード・認証コードを確認してください。"
	"credential_required" -> "この接続ではセキュリティ設定を変更できません。本人の接続設定を確認してください。"
	"settings_changed" -> "別の操作で設定が変わりました。再読込してから編集してください。"
	else -> sharingError(error)
}
