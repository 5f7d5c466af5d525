/*
 * Serves an update manifest from a local HttpServer and checks that DesktopUpdates offers a
 * release only when it is newer than the running version and its manifest is consistent.
 */
package jp.pelveno.caramel

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class DesktopUpdatesTest {
    private fun manifest(version: String, file: String = "Caramel-$version.exe") =
        """{"schemaVersion":1,"appId":"Caramel","platform":"win32","arch":"x64","version":"$version",""" +
            """"file":"$file","byteLength":1234,"sha256":"${"ab".repeat(32)}"}"""

    @Test
    fun checkOffersOnlyAValidNewerRelease() {
        // The handler reads this on each request, so reassigning it changes the next answer.
        var body = manifest("1.2.10")
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val updates = DesktopUpdates(HttpClient.newHttpClient(), URI.create("http://127.0.0.1:${server.address.port}/"))
            // Parts compare as numbers: 10 is newer than 9.
            assertEquals("1.2.10", updates.check("1.2.9")?.version)
            // The same version is not newer, so nothing is offered.
            assertNull(updates.check("1.2.10"))
            body = manifest("1.2.11", file = "Caramel-1.2.10.exe")
            // The file name carries 1.2.10 while the version says 1.2.11, so check throws instead
            // of offering it.
            assertThrows(IllegalArgumentException::class.java) { updates.check("1.2.9") }
        } finally {
            server.stop(0)
        }
    }
}
