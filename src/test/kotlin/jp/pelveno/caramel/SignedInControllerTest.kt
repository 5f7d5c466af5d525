/*
 * Base class for tests that run a DesktopController against a StubService, using a connection.json
 * and a copied credentials file in a fresh temp directory. The signIn method alternates actions on
 * the Swing thread with polling of controller.state until each step settles.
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
import javax.swing.SwingUtilities
import jp.pelveno.caramel.stub.StubService
import org.junit.jupiter.api.AfterEach

/** A DesktopController against a stand-in of its own, signed in as the admin the way the sign-in view and scope choice do it. */
abstract class SignedInControllerTest(prefix: String) {
    protected val stub = StubService.start(0)
    protected val http: HttpClient = HttpClient.newHttpClient()
    protected val dir: Path = Files.createTempDirectory(prefix)
    /**
     * Properties are initialized in declaration order, so stub.origin and dir already exist when
     * the settings file is written and loaded here.
     */
    protected val controller = run {
        Files.writeString(dir.resolve("connection.json"), """{"service_origin": "${stub.origin}", "google_credentials_file": "credentials.json"}""")
        Files.copy(Path.of("stubs/google-credentials.json"), dir.resolve("credentials.json"))
        // Sign-in finishes when the stub's /signin is called directly with the encoded login URL
        // and the admin account, so no browser is opened.
        DesktopController(
            ConnectionSettings.load(dir.resolve("connection.json"), localService = true),
            loginBrowser = { login ->
                val finish = URI.create("${stub.origin}/signin?url=${URLEncoder.encode(login.toString(), Charsets.UTF_8)}&account=admin%40caramel.test")
                http.send(HttpRequest.newBuilder(finish).build(), HttpResponse.BodyHandlers.discarding())
            },
            fileClipboard = FileClipboard(Clipboard("test")),
        )
    }

    @AfterEach
    fun stop() {
        controller.close()
        stub.stop()
    }

    /**
     * Polls every 20 ms, and after 15 s check throws with the controller state in its message.
     */
    protected fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "state: ${controller.state}" }
            Thread.sleep(20)
        }
    }

    protected fun ui(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

    /** What else must have loaded once the first drive is listed. */
    protected open fun ready() = true

    protected fun signIn() {
        ui { controller.login() }
        until { controller.state.profile != null && !controller.state.busy }
        // Picks the first scope of the profile and throws if that list is empty.
        ui { controller.selectScope(controller.state.profile!!.scopes.first()) }
        until { controller.state.listing != null && !controller.state.busy && ready() }
    }
}
