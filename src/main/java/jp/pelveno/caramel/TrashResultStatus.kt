/*
 * Lists the four result states, each carrying a display label string.
 */
package jp.pelveno.caramel

enum class TrashResultStatus(val label: String) { WAITING("未処理"), COMPLETE("完了"), FAILED("失敗"), UNKNOWN("要確認") }
