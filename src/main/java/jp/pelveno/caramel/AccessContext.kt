/*
 * Carries five required string identifiers, serialized by kotlinx.serialization under snake_case
 * keys.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Renaming a Kotlin property leaves its serialized key unchanged, but editing a SerialName changes
 * the wire format.
 */
@Serializable
data class AccessContext(
    @SerialName("account_id") val accountId: String,
    @SerialName("connection_id") val connectionId: String,
    @SerialName("scope_id") val scopeId: String,
    @SerialName("connection_generation") val connectionGeneration: String,
    @SerialName("assignment_generation") val assignmentGeneration: String
)
