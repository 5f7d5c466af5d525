/*
 * Runs whole sessions against StubService: a refused sign-in and its message, a session that
 * outlives short-lived tokens and still reaches the audit log, desktop settings saved through
 * DesktopRuntime, and a notification in one session for a folder made in another. Every controller
 * comes from controller() and shares one temporary preferences node and one stub, and all of them
 * are closed after each test. loginBrowser reads account at sign-in time, so a test switches
 * accounts by assigning it before login.
 */
package jp.pelveno.caramel

import java.awt.datatransfer.Clipboard
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.prefs.Preferences
import javax.swing.SwingUtilities
import jp.pelveno.caramel.stub.StubService
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 2, 17 and 18 through DesktopController and DesktopRuntime, against the stand-in in stubs/. */
class DesktopSessionTest {
    private val stub = StubService.start(0)
    /**
     * A fresh node under the user preferences root for each test instance, removed in stop so that
     * saved options do not outlive the test.
     */
    private val node = Preferences.userRoot().node("caramel-test-${UUID.randomUUID()}")
    /**
     * Holds every controller made, so stop can close them all.
     */
    private val controllers = mutableListOf<DesktopController>()
    private var account = "admin@caramel.test"

    private fun controller() = run {
        val dir = Files.createTempDirectory("caramel-session")
        Files.writeString(dir.resolve("connection.json"), """{"service_origin": "${stub.origin}", "google_credentials_file": "credentials.json"}""")
        Files.copy(Path.of("stubs/google-credentials.json"), dir.resolve("credentials.json"))
        DesktopController(
            ConnectionSettings.load(dir.resolve("connection.json"), localService = true),
            preferences = DesktopPreferences(node),
            loginBrowser = { login ->
                val finish = URI.create("${stub.origin}/signin?url=${URLEncoder.encode(login.toString(), Charsets.UTF_8)}&account=${URLEncoder.encode(account, Charsets.UTF_8)}")
                HttpClient.newHttpClient().send(HttpRequest.newBuilder(finish).build(), HttpResponse.BodyHandlers.discarding())
            },
            fileClipboard = FileClipboard(Clipboard("test")),
        ).also(controllers::add)
    }

    @AfterEach
    fun stop() {
        controllers.forEach(DesktopController::close)
        stub.stop()
        node.removeNode()
    }

    /**
     * Waits up to 60 s, polling every 20 ms.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun ui(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

    /** Signs in and opens the first drive, as the sign-in view and scope choice do. */
    private fun signIn(controller: DesktopController) {
        ui { controller.login() }
        until { controller.state.profile != null && !controller.state.busy }
        ui { controller.selectScope(controller.state.profile!!.scopes.first()) }
        until { controller.state.listing != null && !controller.state.busy }
    }

    @Test
    fun `a refused account sees why, a signed-in session outlives its first token, keeps its audit log and logs out`() {
        val controller = controller()
        account = "stranger@caramel.test"
        ui { controller.login() }
        // The message first shows the preparing step; waiting past it reaches the failure message.
        until { !controller.state.busy && controller.state.message != LoginStep.PREPARING.message }
        // The stub refuses this account at the profile stage with invitation_required.
        assertEquals(loginFailureMessage(LoginFailure(LoginStage.PROFILE, ApiError("invitation_required"))), controller.state.message)
        account = "admin@caramel.test"
        // Tokens of three seconds are refreshed a second after issue; the first one has expired at
        // the stand-in before the profile is checked.
        stub.state.tokenSeconds = 3
        signIn(controller)
        // As the screen does when an account signs in.
        ui { controller.audit.synchronize() }
        // Sleeps past the three-second lifetime, so the first token expires while the session is
        // running.
        Thread.sleep(3_500)
        // Tokens issued from here on last an hour, so the refreshed session stays valid for the
        // rest of the test.
        stub.state.tokenSeconds = 3600
        Thread.sleep(1_500)
        until { controller.state.listing != null && !controller.state.busy }
        // The refreshed token asks for audit access again, so the audit log still opens and lists.
        until { controller.auditState.enabled && !controller.auditState.busy }
        ui { controller.audit.open() }
        until { !controller.auditState.busy }
        assertTrue(controller.auditState.opened && controller.auditState.rows.isNotEmpty())
        ui { controller.checkProfile() }
        until { controller.state.listing != null && !controller.state.busy }
        assertEquals("acct-admin", controller.state.profile?.accountId)
        ui { controller.logout() }
        // Checked without waiting, because logout clears the profile before ui returns.
        assertNull(controller.state.profile)
    }

    @Test
    fun `desktop settings keep the chosen kinds and refuse start with the OS where it is unsupported`() {
        // Runs with background = false. The runtime is built on the same preferences node that a
        // new DesktopPreferences reads back below.
        val runtime = DesktopRuntime(DesktopPreferences(node), WindowsStartup(), controller(), background = false)
        val draft = runtime.preferences.options.copy(kinds = emptySet(), showNames = true)
        assertTrue(runtime.save(draft))
        assertEquals(draft, DesktopPreferences(node).options)
        // Turning on start with the OS is refused: save returns false, the stored options keep the
        // earlier draft, and runtime.error is set.
        assertFalse(runtime.save(draft.copy(startup = true)))
        assertEquals(draft, DesktopPreferences(node).options)
        assertNotNull(runtime.error)
    }

    @Test
    fun `a folder made in another session is announced by the next activity poll`() {
        val watcher = controller()
        val delivered = mutableListOf<Pair<String, String>>()
        // Collects notifications in a list instead of showing them.
        watcher.notifications.deliver = { title, text -> delivered += title to text }
        signIn(watcher)
        // The first poll after sign-in only sets each drive's cursor.
        // A poll is started only after the condition is read, since starting one resets the status.
        until { watcher.notifications.status == "2個のドライブを確認しました。" || run { ui { watcher.notifications.poll() }; false } }
        val other = controller()
        signIn(other)
        ui { other.createFolder("報告") }
        until { other.state.listing?.entries.orEmpty().any { it.name == "報告" } && !other.state.busy }
        // Keeps polling until the watcher delivers something; the assertion then expects exactly
        // one notification.
        until { delivered.isNotEmpty() || run { ui { watcher.notifications.poll() }; false } }
        assertEquals(listOf("Caramel · 花子のドライブ" to "ファイル・フォルダの追加 1件"), delivered)
    }
}
