package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** お気に入りの追加/解除リクエスト。 */
@Serializable
data class FavoriteSetRequest(
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    @SerialName("folder_id") val folderId: String,
    val path: List<String>,
    val saved: Boolean,
)
