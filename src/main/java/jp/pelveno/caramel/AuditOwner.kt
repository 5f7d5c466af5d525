/*
 * Pairs an account string with a bearer string in one immutable value.
 */
package jp.pelveno.caramel

data class AuditOwner(
    val account: String,
    val bearer: String,
)
