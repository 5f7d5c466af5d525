/*
 * Remote storage operations: listing by cursor and snapshot, reading a file's bytes from an
 * offset, creating folders, and sending local items.
 */
package jp.pelveno.caramel

interface UploadRemote {
    fun list(
        parent: FileEntry,
        cursor: String?,
        snapshot: String?,
    ): Listing

    fun content(
        file: FileEntry,
        offset: Long,
        length: Int,
    ): ByteArray

    fun createFolder(
        parent: FileEntry,
        name: String,
    ): FileEntry

    fun send(
        item: LocalUploadItem,
        parent: FileEntry,
        check: () -> Unit,
        progress: (UploadStatus, Long) -> Unit,
    ): FileEntry
}
