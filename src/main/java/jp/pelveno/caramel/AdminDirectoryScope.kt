/*
 * Holds one admin directory scope record as kotlinx.serialization data, mapping snake_case keys to
 * Kotlin properties.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property lacks a default, so decoding fails when any of the six keys is missing.
 */
@Serializable
data class AdminDirectoryScope(
    @SerialName("scope_id") val scopeId: String,
    @SerialName("connection_id") val connectionId: String,
    @SerialName("connection_generation") val connectionGeneration: String,
    @SerialName("target_uid") val targetUid: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("access_mode") val accessMode: String,
)
