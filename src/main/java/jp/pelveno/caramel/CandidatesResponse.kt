/*
 * Carries a serialized reply listing share candidates for one file, with snake_case JSON keys
 * mapped to properties.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any key is missing.
 */
@Serializable
data class CandidatesResponse(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    @SerialName("file_id") val fileId: String,
    val path: List<String>,
    val candidates: List<ShareCandidate>
)
