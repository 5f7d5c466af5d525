/*
 * Maps each transfer ledger state string to its enum constant, throwing TransferError for any
 * unknown string instead of returning null.
 */
package jp.pelveno.caramel

enum class TransferStatus(val value: String) {
    QUEUED("queued"), TRANSFERRING("transferring"), VERIFYING("verifying"), COMPLETED("completed"),
    PAUSED("paused"), AUTH_REQUIRED("auth_required"), CONFLICT("conflict"), FAILED("failed"),
    RECONCILING("reconciling"), CANCELLED("cancelled");

    companion object {
        fun from(value: String) = entries.firstOrNull { it.value == value }
            ?: throw TransferError("転送台帳の状態を確認してください。")
    }
}
