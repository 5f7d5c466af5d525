/*
 * Builds notices about file operations: each companion factory fixes the kind, and each notice
 * gets a random UUID string as its id unless one is passed.
 */
package jp.pelveno.caramel

import java.util.UUID

/** ファイル操作の通知。通知ごとに一意のIDを持つ。 */
data class FileNotice(
    val message: String,
    val kind: FileNoticeKind,
    val id: String = UUID.randomUUID().toString(),
) {
    companion object {
        fun progress(message: String) = FileNotice(message, FileNoticeKind.PROGRESS)
        fun success(message: String) = FileNotice(message, FileNoticeKind.SUCCESS)
        fun error(message: String) = FileNotice(message, FileNoticeKind.ERROR)
        fun info(message: String) = FileNotice(message, FileNoticeKind.INFO)
    }
}
