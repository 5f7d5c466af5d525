/*
 * Progress steps of the login flow, each carrying the status text to show the user.
 */
package jp.pelveno.caramel

enum class LoginStep(val message: String) {
	PREPARING("ログインを準備しています。"),
	OPENING_BROWSER("Google認証のブラウザーを開いています。"),
	WAITING_FOR_BROWSER("ブラウザーでGoogleアカウントを選んでください。"),
	BROWSER_UNAVAILABLE("ブラウザーを開けませんでした。下のボタンで開き直すか、URLをコピーしてブラウザーに貼り付けてください。"),
	VERIFYING("Google認証の結果を確認しています。"),
}
