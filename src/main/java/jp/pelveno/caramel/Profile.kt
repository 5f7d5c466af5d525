/*
 * Serializable account profile where the JSON keys account_id and display_name map onto camel-case
 * properties and the other keys match property names directly.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    @SerialName("account_id") val accountId: String,
    val email: String,
    @SerialName("display_name") val displayName: String,
    val role: String,
    val scopes: List<Scope>,
)
