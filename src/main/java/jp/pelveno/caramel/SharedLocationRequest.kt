package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 共有ロケーションの要求。 */
@Serializable
data class SharedLocationRequest(
    @SerialName("request_id")
    val requestId: String,
    val context: AccessContext,
    val url: String,
)
