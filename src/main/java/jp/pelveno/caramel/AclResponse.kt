/*
 * Describes an access-control response that kotlinx.serialization maps to and from JSON, holding a
 * file's own rules, its inherited rules and its permission flags, with SerialName mapping the
 * snake_case keys onto the Kotlin properties.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key, such as snapshot or inherited, is
 * missing from the input.
 */
@Serializable
data class AclResponse(
    @SerialName("schema_version")
    val schemaVersion: Int,
    @SerialName("request_id")
    val requestId: String,
    val context: AccessContext,
    @SerialName("file_id")
    val fileId: String,
    val path: List<String>,
    val snapshot: String,
    @SerialName("group_folder_id")
    val groupFolderId: String,
    val enabled: Boolean,
    @SerialName("can_manage")
    val canManage: Boolean,
    @SerialName("can_configure")
    val canConfigure: Boolean,
    val rules: List<AclRule>,
    val inherited: List<AclRule>,
)
