package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 共有ロケーション要求への応答。 */
@Serializable
data class SharedLocationResponse(
    @SerialName("schema_version")
    val schemaVersion: Int,
    @SerialName("request_id")
    val requestId: String,
    val context: AccessContext,
    val folder: FileEntry,
)
