/*
 * An item to upload, addressed by its path relative to the upload root.
 */
package jp.pelveno.caramel

import java.nio.file.Path

data class LocalUploadItem(
    val source: Path?,
    val relativePath: List<String>,
    val directory: Boolean,
    val size: Long,
    val modifiedMillis: Long? = null,
)
