package jp.pelveno.caramel

/** ユーザー割当の下書き1件。 */
data class AssignmentDraft(
    val email: String = "",
    val scopeId: String? = null,
    val connectionId: String = "",
    val targetUid: String = "",
    val displayName: String = "",
    /** アクセス種別。既定はread。 */
    val accessMode: String = "read",
) {
    /** 表示名が空白ならtargetUidを表示する。 */
    val shownName: String get() = displayName.trim().ifBlank { targetUid.trim() }
}
