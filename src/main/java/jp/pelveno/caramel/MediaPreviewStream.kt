/*
 * Serves a byte source of fixed size over a loopback HTTP server at a random path, so a player can
 * fetch it with byte ranges. Construction first reads one byte through the reader, then starts the
 * server. Each request goes to handle, which checks the host, origin and path, resolves the range
 * with previewRange, and copies the data in chunks of up to 1 MiB. Copying stops once close is
 * called or isActive turns false, and close shuts the reader, server and pool down once.
 */
package jp.pelveno.caramel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import jp.pelveno.caramel.preview.PreviewMediaReader

class MediaPreviewStream(private val size: Long, extension: String, private val isActive: () -> Boolean, private val read: (Long, Int) -> ByteArray) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    /**
     * Port 0 lets the system choose a free port, which host and uri then read back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 4)
    private val executor = Executors.newFixedThreadPool(2) { Thread(it, "caramel-media-io").apply { isDaemon = true } }
    /**
     * A random UUID segment that handle requires exactly, answering 403 for any other path.
     */
    private val path = "/${UUID.randomUUID()}/preview.$extension"
    private val host = "127.0.0.1:${server.address.port}"
    private val mime = when (extension) { "m4a" -> "audio/x-m4a"; "mp3" -> "audio/mpeg"; "wav" -> "audio/x-wav"; else -> "video/mp4" }
    val uri: URI = URI.create("http://$host$path")
    private val reader = PreviewMediaReader(size, isActive, read)

    @Volatile
    var onFailure: (String) -> Unit = {}

    private fun active() = !closed.get() && isActive()

    private fun handle(exchange: HttpExchange) {
        // Set once the status line is out, after which a failure can no longer become a 502.
        var headersSent = false
        try {
            val headers = exchange.requestHeaders
            // Only serve same-origin requests for the exact preview path on this loopback host.
            if (!active() || exchange.requestURI.rawPath != path || exchange.requestURI.rawQuery != null || headers.getFirst("Host") != host || headers.getFirst("Origin") != null || headers.getFirst("Sec-Fetch-Site") in setOf("cross-site", "cross-origin")) {
                exchange.sendResponseHeaders(403, -1); return
            }
            if (exchange.requestMethod !in setOf("GET", "HEAD")) { exchange.responseHeaders.set("Allow", "GET, HEAD"); exchange.sendResponseHeaders(405, -1); return }
            val range = previewRange(headers.getFirst("Range"), size)
            if (range == null) { exchange.responseHeaders.set("Content-Range", "bytes */$size"); exchange.sendResponseHeaders(416, -1); return }
            // Ranges are inclusive, so bytes=0-99 gives a length of 100.
            val length = range.end - range.start + 1
            exchange.responseHeaders.apply {
                set("Content-Type", mime); set("Accept-Ranges", "bytes"); set("Cache-Control", "no-store"); set("X-Content-Type-Options", "nosniff")
                if (headers.getFirst("Range") != null) set("Content-Range", "bytes ${range.start}-${range.end}/$size")
            }
            if (exchange.requestMethod == "HEAD") { exchange.responseHeaders.set("Content-Length", length.toString()); exchange.sendResponseHeaders(if (headers.getFirst("Range") == null) 200 else 206, -1); return }
            var offset = range.start
            // Sized to the smaller of 1 MiB and the body, so a 300-byte range allocates 300 bytes.
            val buffer = ByteArray(minOf(1L shl 20, length).toInt())
            while (offset <= range.end) {
                if (!active()) throw IOException("プレビューを閉じました。")
                // For the range 0-2500000 the reads ask for 1048576, 1048576, then 402849 bytes.
                val amount = minOf(1L shl 20, range.end - offset + 1).toInt()
                val read = try {
                    reader.readAt(offset, buffer, 0, amount)
                } catch (error: Exception) {
                    // Failures after close are not reported, since the closing side caused them.
                    if (active()) onFailure("プレビューの取得が中断しました。一覧を更新して開き直してください。")
                    throw error
                }
                if (!active()) throw IOException("プレビューを閉じました。")
                if (read <= 0) throw IOException("プレビューの取得量が一致しません。")
                if (!headersSent) {
                    // Headers wait for the first successful read, so a failure before any data
                    // still yields a 502 with no body.
                    exchange.sendResponseHeaders(if (headers.getFirst("Range") == null) 200 else 206, length)
                    headersSent = true
                }
                exchange.responseBody.write(buffer, 0, read)
                offset += read
            }
        } catch (_: Exception) {
            // Once headers are sent, an error only closes the exchange, which cuts the body short.
            if (!headersSent) runCatching { exchange.sendResponseHeaders(502, -1) }
        } finally {
            exchange.close()
        }
    }

    init {
        require(size > 0)
        try {
            // The one-byte probe makes construction fail when the source cannot be read, and the
            // catch then releases the reader, server and pool.
            reader.readAt(0, ByteArray(1), 0, 1)
            server.executor = executor
            server.createContext("/") { exchange -> handle(exchange) }
            server.start()
        } catch (error: Exception) { reader.close(); server.stop(0); executor.shutdownNow(); throw error }
    }

    override fun close() {
        // compareAndSet makes the shutdown run once, and clearing onFailure keeps in-flight
        // handlers from reporting.
        if (closed.compareAndSet(false, true)) { onFailure = {}; reader.close(); server.stop(0); executor.shutdownNow() }
    }
}

// Parses a single "bytes=start-end" or suffix "bytes=-n" Range header; null means unsatisfiable.
fun previewRange(header: String?, size: Long): PreviewRange? {
    if (size <= 0) return null
    if (header == null) return PreviewRange(0, size - 1)
    // Multiple ranges or other units do not match, so handle answers 416.
    val match = Regex("bytes=(\\d*)-(\\d*)").matchEntire(header.trim()) ?: return null
    val (first, last) = match.destructured
    if (first.isEmpty()) {
        // With size 1000, bytes=-200 gives 800-999, and a suffix larger than the size starts at 0.
        val suffix = last.toLongOrNull()?.takeIf { it > 0 } ?: return null
        return PreviewRange((size - suffix).coerceAtLeast(0), size - 1)
    }
    val start = first.toLongOrNull()?.takeIf { it in 0 until size } ?: return null
    // An end past the file is clamped, so bytes=500-5000 at size 1000 gives 500-999.
    val end = if (last.isEmpty()) size - 1 else (last.toLongOrNull() ?: return null).coerceAtMost(size - 1)
    return if (end >= start) PreviewRange(start, end) else null
}
