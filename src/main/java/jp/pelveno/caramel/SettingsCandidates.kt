/*
 * Serializable record pairing a request's share candidates with their access context.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Schema version and request ID serialize under snake_case keys.
 */
@Serializable
data class SettingsCandidates(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val candidates: List<ShareCandidate>,
)
