/*
 * Implements UploadRemote by passing listing, content reads, folder creation and uploads to
 * ApiClient with a fixed context and token. An upload runs in order: begin, send numbered chunks,
 * recheck the local file, then commit under the last path segment.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import java.nio.file.LinkOption

/** APIクライアントへの仕切り。分割して送信し、ファイル全体をメモリ上に持たない。 */
class ApiUploadRemote(
    private val api: ApiClient,
    private val context: AccessContext,
    private val token: String,
) : UploadRemote {
    override fun list(parent: FileEntry, cursor: String?, snapshot: String?) =
        api.list(context, parent, token, cursor, snapshot)

    override fun content(file: FileEntry, offset: Long, length: Int) =
        api.content(context, file, offset, length, token)

    override fun createFolder(parent: FileEntry, name: String) =
        api.createFolder(context, parent, name, token)

    override fun send(
        item: LocalUploadItem,
        parent: FileEntry,
        check: () -> Unit,
        progress: (UploadStatus, Long) -> Unit,
    ): FileEntry {
        // Items without a local source cannot be sent and fail with ContractError.
        val local = item.source ?: throw ContractError()
        // チャンクごとに返るチケットを次の送信と確定へ引き継ぐ。
        val begin = api.beginUpload(context, parent, item.relativePath.last(), item.size, token)
        var ticket = begin.ticket
        var sent = 0L
        Files.newInputStream(local, LinkOption.NOFOLLOW_LINKS).use { input ->
            var index = 1
            // A zero-size item skips the loop and commits with the ticket from beginUpload.
            while (sent < item.size) {
                check()
                // Every chunk is chunkBytes long except the last; size 10 with chunkBytes 4 sends
                // 4, 4, then 2.
                val bytes = minOf(begin.chunkBytes.toLong(), item.size - sent).toInt()
                val part = input.readNBytes(bytes)
                // readNBytes returns fewer bytes only at end of stream, so a short part means the
                // file shrank after it was sized.
                if (part.size != bytes) throw UploadIntakeError("選択したファイルが変更されました。")
                ticket = api.uploadChunk(context, ticket, index, part, token)
                sent += bytes
                progress(UploadStatus.SENDING, sent)
                index += 1
            }
        }
        // 確定直前にローカルファイルの差し替えを検査する。
        checkLocalUpload(item)
        check()
        progress(UploadStatus.VERIFYING, sent)
        return api.commitUpload(context, ticket, parent, item.relativePath.last(), token)
    }
}
