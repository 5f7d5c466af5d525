/*
 * Upload states, each carrying the label that queue rows show before the byte counts.
 */
package jp.pelveno.caramel

enum class UploadStatus(val label: String) {
    CHECKING("保存先と照合中"),
    CONFLICT("同名・内容違い"),
    WAITING("待機"),
    SENDING("送信中"),
    VERIFYING("確定を確認中"),
    COMPLETE("完了"),
    UNCERTAIN("要確認"),
    PAUSED("未送信"),
    FAILED("未確定・失敗"),
}
