package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One user found by email; only registered or disabled users carry an account id and scopes.
 */
@Serializable
data class AdminUser(
    val status: String,
    @SerialName("account_id") val accountId: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    val scopes: List<Scope> = emptyList(),
)
