/*
 * Describes one folder listing as a kotlinx.serialization class, mapping snake_case JSON keys to
 * Kotlin properties.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default value, and only nextCursor accepts null.
 */
@Serializable
data class Listing(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val folder: FileEntry,
    val entries: List<FileEntry>,
    @SerialName("snapshot_id") val snapshotId: String,
    @SerialName("next_cursor") val nextCursor: String?,
)
