/*
 * Serves a minimal sign-in and file API from a local HttpServer and drives DesktopController
 * through it, playing the browser in-process. The handler sends each path to answer, which builds
 * JSON by hand from entry and listing; browser completes the loopback redirect, and until polls
 * controller.state. Each call goes to the Swing thread with invokeAndWait and its result is
 * awaited by polling, because the controller finishes its work later.
 */
package jp.pelveno.caramel

import com.sun.net.httpserver.HttpServer
import java.awt.datatransfer.Clipboard
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Signs in through the controller against a service of the test's own, then lists the root, opens
// a folder and loads its second page.
class DesktopControllerTest {
    /**
     * One access context is shared by the login profile's scope and by every listing, so the scope
     * the controller holds matches the context each page reports.
     */
    private val context = """{"account_id":"u1","connection_id":"c1","scope_id":"s1","connection_generation":"1","assignment_generation":"1"}"""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = answer(exchange.requestURI.path, exchange.requestBody.readBytes().decodeToString())
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val origin = "http://127.0.0.1:${server.address.port}"

    /**
     * Builds the JSON for one file entry. A null parent is written by the string template as the
     * JSON literal null, which the root folder needs.
     */
    private fun entry(id: String, parent: String?, path: List<String>, kind: String): String {
        val capabilities = listOf("list", "download", "create_file", "create_folder", "update", "rename", "move", "copy", "delete")
            .joinToString(",") { """{"operation":"$it","permitted":true,"supported":true,"conditions":[],"reason":"none"}""" }
        return """{"file_id":"$id","parent_id":${parent?.let { "\"$it\"" }},"path":[${path.joinToString(",") { "\"$it\"" }}],"kind":"$kind","size":0,""" +
            """"modified_at":"","etag":"e","mime_type":"${if (kind == "folder") "inode/directory" else "text/plain"}","capabilities":[$capabilities]}"""
    }

    /**
     * Echoes the request_id of the incoming request, so each listing answers the request that
     * asked for it.
     */
    private fun listing(request: JsonObject, folder: String, entries: List<String>, next: String?) =
        """{"schema_version":1,"request_id":"${request.getValue("request_id").jsonPrimitive.content}","context":$context,""" +
            """"folder":$folder,"entries":[${entries.joinToString(",")}],"snapshot_id":"snap","next_cursor":${next?.let { "\"$it\"" }}}"""

    private fun answer(path: String, body: String): Pair<Int, String> {
        // A body that is not a JSON object, such as an empty one, gives an empty object, so
        // lookups in it find nothing.
        val request = if (body.startsWith("{")) Json.parseToJsonElement(body).jsonObject else JsonObject(emptyMap())
        return when (path) {
            "/v1/auth/challenges" -> 200 to """{"challenge_id":"c1","nonce":"n1","expires_at":4102444800}"""
            "/token" -> 200 to """{"id_token":"t1","access_token":"a1","refresh_token":"r1","expires_in":3600,"token_type":"Bearer"}"""
            "/v1/auth/login" -> 200 to """{"account_id":"u1","email":"u@example.com","display_name":"U","role":"user","scopes":[{"context":$context,"display_name":"D","access_mode":"write"}]}"""
            "/v1/files/root" -> 200 to listing(request, entry("root", null, emptyList(), "folder"), listOf(entry("docs", "root", listOf("docs"), "folder")), null)
            "/v1/files/list" -> 200 to if (request["cursor"]?.jsonPrimitive?.content == "p2") {
                // The second page, requested with cursor p2: b.txt and no further cursor.
                listing(request, entry("docs", "root", listOf("docs"), "folder"), listOf(entry("b", "docs", listOf("docs", "b.txt"), "file")), null)
            } else {
                // Any other list request gets the first page: a.txt and next cursor p2.
                listing(request, entry("docs", "root", listOf("docs"), "folder"), listOf(entry("a", "docs", listOf("docs", "a.txt"), "file")), "p2")
            }
            else -> 503 to """{"error":{"code":"try_later"}}"""
        }
    }

    // Plays the browser: answers the loopback redirect with a code and the state it was given.
    private fun browser(authorization: URI) {
        // Splits the raw query on & and on the first =, and URL-decodes only the values.
        val query = authorization.rawQuery.split('&').associate { part ->
            part.substringBefore('=') to URLDecoder.decode(part.substringAfter('='), Charsets.UTF_8)
        }
        // Sends back the same state with a fixed code, to the redirect_uri the controller gave.
        val callback = URI.create("${query.getValue("redirect_uri")}?code=x&state=${query.getValue("state")}")
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(callback).GET().build(), HttpResponse.BodyHandlers.discarding())
    }

    private fun until(done: (ScreenState) -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done(controller.state)) {
            check(System.currentTimeMillis() < end) { "state: ${controller.state}" }
            Thread.sleep(20)
        }
    }

    /**
     * Declared after server and origin, because property initializers run in order and this one
     * reads origin.
     */
    private val controller = run {
        val directory = Files.createTempDirectory("caramel-controller")
        Files.writeString(directory.resolve("credentials.json"), """{"installed":{"client_id":"test.apps.googleusercontent.com"}}""")
        Files.writeString(directory.resolve("connection.json"), """{"service_origin":"$origin","google_credentials_file":"credentials.json"}""")
        DesktopController(
            ConnectionSettings.load(directory.resolve("connection.json"), localService = true),
            loginBrowser = ::browser,
            fileClipboard = FileClipboard(Clipboard("test")),
        )
    }

    @AfterEach
    fun stop() {
        controller.close()
        server.stop(0)
    }

    @Test
    fun `a signed-in user lists the root, opens a folder and loads its next page`() {
        SwingUtilities.invokeAndWait { controller.login() }
        // No scope is chosen here; the wait is for a listing whose folder has an empty path, which
        // is the root.
        until { it.listing?.folder?.path == emptyList<String>() && !it.busy }
        val docs = controller.state.listing!!.entries.single()
        SwingUtilities.invokeAndWait { controller.open(docs) }
        until { it.listing?.folder?.fileId == "docs" && !it.busy }
        assertEquals("p2", controller.state.listing!!.nextCursor)
        SwingUtilities.invokeAndWait { controller.more() }
        // more appends the second page to the first, so two entries are awaited.
        until { it.listing?.entries?.size == 2 && !it.busy }
        assertEquals(listOf("a.txt", "b.txt"), controller.state.listing!!.entries.map { it.name })
        // After opening docs from the root, only root is among the parents.
        assertEquals(listOf("root"), controller.state.parents.map { it.fileId })
    }
}
