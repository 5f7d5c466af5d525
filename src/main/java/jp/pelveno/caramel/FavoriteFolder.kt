package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * お気に入りフォルダ一覧の 1 項目。
 *
 * - [folderId]: フォルダ ID。
 * - [path]: フォルダ階層。
 */
@Serializable
data class FavoriteFolder(
    @SerialName("folder_id") val folderId: String,
    val path: List<String>,
)
