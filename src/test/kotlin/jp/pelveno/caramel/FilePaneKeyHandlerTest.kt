/*
 * Tests FilePaneKeyHandler built the way the screen builds it, from a real DesktopController
 * signed in against an HttpServer on a free loopback port that answers a fixed set of paths. The
 * handler reads and writes the Compose state holders kept as fields here, so after each key press
 * the test checks those holders, the controller's state or the request log. A fake browser
 * finishes OAuth by calling the redirect URI directly. Every press rebuilds the handler from the
 * current listing and selection and runs it on the Swing thread.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.sun.net.httpserver.HttpServer
import java.awt.Frame
import java.awt.datatransfer.Clipboard
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Collections
import javax.swing.SwingUtilities
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import sun.misc.Unsafe

// The file pane's shortcuts as the screen builds its key handler, against a service of the test's own.
class FilePaneKeyHandlerTest {
    /**
     * The same context is embedded in every answer, so the controller sees one account and one
     * scope throughout.
     */
    private val context = """{"account_id":"u1","connection_id":"c1","scope_id":"s1","connection_generation":"1","assignment_generation":"1"}"""
    /**
     * Synchronized because the server's handler thread appends to it while the test thread counts
     * it.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every path arrives here and is logged before it is answered, so F5's reload can be
        // counted later.
        createContext("/") { exchange ->
            requests += exchange.requestURI.path
            val (status, body) = answer(exchange.requestURI.path, exchange.requestBody.readBytes().decodeToString())
            val bytes = body.toByteArray()
            // The length passed is the byte count of the encoded body, which can differ from its
            // character count.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /**
     * Builds one entry's JSON with every listed operation permitted and supported, so no shortcut
     * is refused for lack of a capability. An empty path marks the root, whose parent_id is null;
     * any other entry gets root as its parent.
     */
    private fun entry(id: String, path: List<String>, kind: String): String {
        val capabilities = listOf("list", "download", "create_file", "create_folder", "update", "rename", "move", "copy", "delete")
            .joinToString(",") { """{"operation":"$it","permitted":true,"supported":true,"conditions":[],"reason":"none"}""" }
        return """{"file_id":"$id","parent_id":${if (path.isEmpty()) "null" else "\"root\""},"path":[${path.joinToString(",") { "\"$it\"" }}],"kind":"$kind",""" +
            """"size":0,"modified_at":"","etag":"e","mime_type":"${if (kind == "folder") "inode/directory" else "text/plain"}","capabilities":[$capabilities]}"""
    }

    /**
     * request_id is echoed from JSON bodies. Any other body gives a null id, which the template
     * writes as the text null inside the quotes.
     */
    private fun answer(path: String, body: String): Pair<Int, String> {
        val id = if (body.startsWith("{")) Json.parseToJsonElement(body).jsonObject["request_id"]?.jsonPrimitive?.content else null
        return when (path) {
            "/v1/auth/challenges" -> 200 to """{"challenge_id":"c1","nonce":"n1","expires_at":4102444800}"""
            "/token" -> 200 to """{"id_token":"t1","access_token":"a1","refresh_token":"r1","expires_in":3600,"token_type":"Bearer"}"""
            "/v1/auth/login" -> 200 to """{"account_id":"u1","email":"u@example.com","display_name":"U","role":"user","scopes":[{"context":$context,"display_name":"D","access_mode":"write"}]}"""
            "/v1/files/root" -> 200 to """{"schema_version":1,"request_id":"$id","context":$context,"folder":${entry("root", emptyList(), "folder")},""" +
                """"entries":[${entry("docs", listOf("docs"), "folder")},${entry("a", listOf("a.txt"), "file")}],"snapshot_id":"snap","next_cursor":null}"""
            "/v1/favorites/list" -> 200 to """{"schema_version":1,"request_id":"$id","context":$context,"items":[]}"""
            "/v1/favorites/set" -> 200 to """{"schema_version":1,"request_id":"$id","context":$context,"items":[{"folder_id":"docs","path":["docs"]}]}"""
            else -> 503 to """{"error":{"code":"try_later"}}"""
        }
    }

    /**
     * Acts as the browser: reads the authorization URI's query, then requests redirect_uri with a
     * fixed code and the same state value sent back unchanged.
     */
    private fun browser(authorization: URI) {
        // Splits on & and = by hand and URL-decodes each value, so redirect_uri can be used as a
        // URI.
        val query = authorization.rawQuery.split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val callback = URI.create("${query.getValue("redirect_uri")}?code=x&state=${query.getValue("state")}")
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(callback).GET().build(), HttpResponse.BodyHandlers.discarding())
    }

    /**
     * The service origin uses the port the server actually bound, read after start.
     */
    private val controller = run {
        val directory = Files.createTempDirectory("caramel-keys")
        Files.writeString(directory.resolve("credentials.json"), """{"installed":{"client_id":"test.apps.googleusercontent.com"}}""")
        Files.writeString(directory.resolve("connection.json"), """{"service_origin":"http://127.0.0.1:${server.address.port}","google_credentials_file":"credentials.json"}""")
        // A private Clipboard named test keeps copy and paste off the system clipboard.
        DesktopController(ConnectionSettings.load(directory.resolve("connection.json"), localService = true), loginBrowser = ::browser, fileClipboard = FileClipboard(Clipboard("test")))
    }

    // Never shown: the chooser branches below return before they would open a dialog on it.
    private val window = Unsafe::class.java.getDeclaredField("theUnsafe").run {
        // allocateInstance creates the Frame without running any constructor, so no native window
        // is made for it.
        isAccessible = true
        (get(null) as Unsafe).allocateInstance(Frame::class.java) as Frame
    }
    /**
     * These holders play the role of the screen's remembered state; the handler writes selection
     * and dialog targets into them.
     */
    private val selection = mutableStateOf(FileSelection())
    private val confirmFolderPaste = mutableStateOf(false)
    private val renameTarget = mutableStateOf<FileEntry?>(null)
    private val editName = mutableStateOf("")
    private val deleteTargets = mutableStateOf(emptyList<FileEntry>())
    private val folderDialog = mutableStateOf(false)
    /**
     * Starts non-null so the test can see Escape clear it.
     */
    private val dragPosition = mutableStateOf<Offset?>(Offset(1f, 1f))
    private val dragEntries = mutableStateOf(emptyList<FileEntry>())

    // Built from the current selection and listing, as the screen rebuilds it on each composition.
    @OptIn(InternalComposeUiApi::class)
    private fun press(key: Key, ctrl: Boolean = false): Boolean {
        val listing = controller.state.listing
        // The listing's ids in display order, which selection works over; an empty list while
        // signed out.
        val order = listing?.entries.orEmpty().map { it.fileId }
        val selected = listing?.entries.orEmpty().filter { it.fileId in selection.value.ids }
        // Selected files exclude folders; a folder is passed separately, and only when it is the
        // single selected entry.
        val handler = FilePaneKeyHandler(
            order, window, controller, selection.value.ids, listing, selected.filter { !it.isFolder }, selected.singleOrNull()?.takeIf { it.isFolder },
            selection, confirmFolderPaste, renameTarget, editName, deleteTargets, folderDialog, dragPosition, dragEntries,
        )
        var consumed = false
        // The KeyEvent is built directly, which needs the opt-in above. The handler's Boolean
        // tells whether it consumed the key.
        SwingUtilities.invokeAndWait { consumed = handler(KeyEvent(key = key, type = KeyEventType.KeyDown, isCtrlPressed = ctrl)) }
        return consumed
    }

    /**
     * The first id given becomes the anchor.
     */
    private fun select(vararg ids: String) { selection.value = FileSelection(ids.toSet(), ids.first()) }

    private fun until(done: (ScreenState) -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done(controller.state)) {
            // On timeout the message dumps the whole state, so a failure shows what was reached.
            check(System.currentTimeMillis() < end) { "state: ${controller.state}" }
            Thread.sleep(20)
        }
    }

    @AfterEach
    fun stop() {
        controller.close()
        // stop(0) stops the server without waiting for open exchanges.
        server.stop(0)
    }

    @Test
    fun `the pane shortcuts select, stage dialogs, copy, paste, favorite and navigate`() {
        // Signed out, Ctrl+U is taken but opens no chooser, since nothing can be uploaded.
        assertTrue(press(Key.U, ctrl = true))
        // login runs OAuth through browser() above; the wait then needs the root listing and the
        // favorites.
        SwingUtilities.invokeAndWait { controller.login() }
        until { it.listing != null && !it.busy && it.favoritesLoaded }

        // Ctrl+A selects every entry in the listing.
        assertTrue(press(Key.A, ctrl = true))
        assertEquals(setOf("docs", "a"), selection.value.ids)
        // Rename needs exactly one selected entry.
        assertFalse(press(Key.F2))
        select("a")
        assertTrue(press(Key.F2))
        assertEquals("a.txt", renameTarget.value?.name)
        assertEquals("a.txt", editName.value)
        assertTrue(press(Key.Delete))
        assertEquals(listOf("a"), deleteTargets.value.map { it.fileId })
        // Saving needs a staging directory, which only Windows and macOS give.
        assertEquals(controller.canSave(controller.state.listing!!.entries[1]), press(Key.S, ctrl = true))

        // A copied folder asks before it is pasted.
        select("docs")
        assertTrue(press(Key.C, ctrl = true))
        // Pasting a folder only raises the confirmation flag that the dialog reads; nothing is
        // sent to the server.
        assertTrue(press(Key.V, ctrl = true))
        assertTrue(confirmFolderPaste.value)
        select("a")
        // After a cut file, paste is possible again.
        assertTrue(press(Key.X, ctrl = true))
        assertTrue(controller.canPasteEntries())

        // Ctrl+D only acts on one selected folder.
        assertFalse(press(Key.D, ctrl = true))
        select("docs")
        assertTrue(press(Key.D, ctrl = true))
        // The favorite appears once /v1/favorites/set answers, and that answer names docs.
        until { it.favorites.map(FavoriteFolder::folderId) == listOf("docs") }

        // Escape clears both the selection and the drag position.
        assertTrue(press(Key.Escape))
        assertEquals(FileSelection(), selection.value)
        assertEquals(null, dragPosition.value)
        // Root loads are counted before F5, so the wait below sees exactly the new one.
        val roots = requests.count { it == "/v1/files/root" }
        assertTrue(press(Key.F5))
        until { requests.count { it == "/v1/files/root" } > roots && !it.busy }
        // Backspace is consumed even at the root.
        assertTrue(press(Key.Backspace))
        // A key with no shortcut is not consumed.
        assertFalse(press(Key.Q))
    }
}
