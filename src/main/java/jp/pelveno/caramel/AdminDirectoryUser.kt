/*
 * Holds one directory user record for kotlinx.serialization, mapping snake_case keys to Kotlin
 * properties through SerialName.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The last three fields default to null, so a record missing those keys still decodes.
 */
@Serializable
data class AdminDirectoryUser(
    val email: String,
    @SerialName("account_id")
    val accountId: String?,
    @SerialName("display_name")
    val displayName: String,
    val status: String,
    val scopes: List<AdminDirectoryScope>,
    val role: String? = null,
    @SerialName("role_target_id")
    val roleTargetId: String? = null,
    @SerialName("lifecycle_version")
    val lifecycleVersion: String? = null,
)
