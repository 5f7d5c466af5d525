/*
 * Serializable value describing a finished transfer's file: identifier, path segments, kind, size,
 * version and created flag.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * fileId is encoded and decoded under the name file_id; other properties keep their own names.
 */
@Serializable
data class TransferResult(
    @SerialName("file_id")
    val fileId: String,
    val path: List<String>,
    val kind: String,
    val size: Long,
    val version: String,
    val created: Boolean,
)
