package jp.pelveno.caramel

/** 共有リンク編集シート(追加/変更)の状態。 */
private data class ShareEdit(
    val current: DriveShare? = null,
    val candidate: ShareCandidate? = null,
)
