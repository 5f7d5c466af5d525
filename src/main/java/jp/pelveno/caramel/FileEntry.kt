/*
 * Holds one file record decoded from JSON with snake_case keys, plus a derived name, folder flag
 * and listing check.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FileEntry(
    @SerialName("file_id") val fileId: String,
    @SerialName("parent_id") val parentId: String?,
    val path: List<String>,
    val kind: String,
    val size: Long,
    @SerialName("modified_at") val modifiedAt: String,
    val etag: String,
    @SerialName("mime_type") val mimeType: String,
    val capabilities: List<Capability>
) {
    /**
     * An empty path, such as the root, gives "/".
     */
    val name: String get() = path.lastOrNull() ?: "/"
    val isFolder: Boolean get() = kind == "folder"
    /**
     * Only true when a "list" capability is both permitted and supported; an empty list gives
     * false.
     */
    val canList: Boolean get() = capabilities.any { it.operation == "list" && it.permitted && it.supported }
}
