/*
 * Lists the actions a SyncDecision can assign to one path.
 */
package jp.pelveno.caramel

enum class SyncAction {
    NONE,
    UPLOAD,
    DOWNLOAD,
    CONFLICT,
    CONFIRM_DELETE_LOCAL,
    CONFIRM_DELETE_REMOTE,
    CONFIRM_EQUAL,
    CONFIRM_BOTH_ABSENT,
    HOLD,
}
