/*
 * Login phases whose labels are inserted into failure messages.
 */
package jp.pelveno.caramel

enum class LoginStage(val label: String) {
	CHALLENGE("ログインの準備"),
	LISTENER("この端末での認証準備"),
	CALLBACK("Google認証"),
	TOKEN("Google認証の確認"),
	PROFILE("Caramelへのログイン"),
}
