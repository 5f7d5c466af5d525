/*
 * Carries an assignment request as a kotlinx.serialization data class mapping each property to a
 * snake_case JSON key.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only scope_id may be absent, defaulting to null; decoding fails if any other key is missing.
 */
@Serializable
data class AssignmentRequest(
    @SerialName("account_id") val accountId: String,
    @SerialName("connection_id") val connectionId: String,
    @SerialName("connection_generation") val connectionGeneration: String,
    @SerialName("target_uid") val targetUid: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("access_mode") val accessMode: String,
    @SerialName("scope_id") val scopeId: String? = null,
)
