/*
 * Drives the trash controller and the drive-settings controller against a StubService started on a
 * free port, after signing in through DesktopOAuth with the browser step replaced by an HTTP
 * request. Each test signs in and picks the first writable scope. It then calls controller methods
 * on the Swing thread with invokeAndWait and polls the controller's state from the test thread
 * until busy clears, because results arrive asynchronously. The stub is stopped after every test,
 * and controllers are closed by use.
 */
package jp.pelveno.caramel

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import jp.pelveno.caramel.stub.StubService
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Trash (job 12) and drive settings (job 13) through their controllers, against the stand-in in stubs/. */
class DriveResourcesSettingsTest {
    /**
     * Port 0 lets the stub choose a free port. JUnit builds a new instance for each test, so each
     * test gets its own stub with fresh data.
     */
    private val stub = StubService.start(0)
    private val api = ApiClient(stub.origin, true)

    @AfterEach
    fun stop() = stub.stop()

    /**
     * Writes a connection file that points at the stub. The credentials are copied into the same
     * temporary directory because connection.json names them by a bare file name.
     */
    private fun signIn(email: String): LoginSession {
        val dir = Files.createTempDirectory("caramel-stub")
        Files.writeString(dir.resolve("connection.json"), """{"service_origin": "${stub.origin}", "google_credentials_file": "credentials.json"}""")
        Files.copy(Path.of("stubs/google-credentials.json"), dir.resolve("credentials.json"))
        val oauth = DesktopOAuth(api, ConnectionSettings.load(dir.resolve("connection.json"), localService = true), URI.create("${stub.origin}/token"))
        fun encoded(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
        // Instead of opening a browser, this sends the login URI and the account email to the
        // stub's /signin endpoint. Both are URL-encoded so that the nested URL and the @ each
        // arrive as a single query value.
        return oauth.signIn(openBrowser = { login ->
            val finish = URI.create("${stub.origin}/signin?url=${encoded(login.toString())}&account=${encoded(email)}")
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(finish).build(), HttpResponse.BodyHandlers.discarding())
        })
    }

    /**
     * Checks every 20 ms and fails with "timed out" after 15 seconds. The controllers finish their
     * work after the Swing call returns, so assertions must wait.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun deletedEntryIsListedInTheTrashAndRestored() {
        val session = signIn("user@caramel.test")
        // first throws if no scope allows writing, which fails the test before any controller is
        // built.
        val scope = session.profile.scopes.first { it.accessMode == "write" }
        val entry = api.root(scope.context, session.idToken).entries.first()
        // Deletes the first root entry through the API itself, so the trash holds exactly one
        // item; single() below depends on that.
        api.deleteEntry(scope.context, entry, session.idToken)
        DriveResourcesController(api, { session }, { scope }).use { resources ->
            SwingUtilities.invokeAndWait { resources.open() }
            until { !resources.state.busy }
            val trashed = resources.state.items.single()
            assertEquals(entry.name, trashed.name)
            // Selecting the item and applying restore run as one Swing task, so the restore acts
            // on this selection.
            SwingUtilities.invokeAndWait { resources.toggle(trashed); resources.changeSelected("restore") }
            until { !resources.state.busy }
            assertEquals(listOf(TrashResultStatus.COMPLETE), resources.state.results.map { it.status })
            assertTrue(resources.state.items.isEmpty())
        }
        // Confirms the restore against a fresh root listing from the API, not only against the
        // controller's state.
        assertTrue(api.root(scope.context, session.idToken).entries.any { it.name == entry.name })
    }

    @Test
    fun createsATagOnTheTagsPage() {
        val session = signIn("admin@caramel.test")
        val scope = session.profile.scopes.first { it.accessMode == "write" }
        DriveSettingsController(api, { session }, { scope }).use { settings ->
            SwingUtilities.invokeAndWait { settings.openSection("tags") }
            until { !settings.state.busy }
            // The tags page starts with one record. Records are maps, read here by their "name"
            // key.
            assertEquals(listOf("重要"), settings.state.page!!.records.map { it["name"] })
            SwingUtilities.invokeAndWait { settings.change("create", mapOf("name" to "議事録", "level" to "public")) }
            until { !settings.state.busy }
            assertEquals("変更を保存しました。", settings.state.notice)
            assertEquals(listOf("重要", "議事録"), settings.state.page!!.records.map { it["name"] })
        }
    }
}
