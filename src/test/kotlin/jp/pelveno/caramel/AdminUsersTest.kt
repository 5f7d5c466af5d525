/*
 * Drives an admin's user management through DesktopController against StubService: sign in as an
 * admin, invite a user into a drive, resend the invitation, change that user's role and disable
 * another user from the admin directory, then sign in as the invited account. Every controller
 * call runs on the Swing thread through ui. Each step then waits on controller.state with until,
 * because the calls return before their work finishes.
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
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

/** Job 14 through the controller, as InvitationDialog and ManageUserDialog drive it, against the stand-in in stubs/. */
class AdminUsersTest {
    private val stub = StubService.start(0)
    /**
     * loginBrowser reads this at each sign-in, not at construction, so reassigning it before login
     * changes the account the stub signs in.
     */
    private var account = "admin@caramel.test"
    private val controller = run {
        val dir = Files.createTempDirectory("caramel-admin")
        Files.writeString(dir.resolve("connection.json"), """{"service_origin": "${stub.origin}", "google_credentials_file": "credentials.json"}""")
        Files.copy(Path.of("stubs/google-credentials.json"), dir.resolve("credentials.json"))
        fun encoded(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
        // Completes sign-in without a browser: the login URL the controller would open is sent to
        // the stub's /signin path together with the account, both URL-encoded, and the response is
        // discarded.
        DesktopController(
            ConnectionSettings.load(dir.resolve("connection.json"), localService = true),
            loginBrowser = { login ->
                val finish = URI.create("${stub.origin}/signin?url=${encoded(login.toString())}&account=${encoded(account)}")
                HttpClient.newHttpClient().send(HttpRequest.newBuilder(finish).build(), HttpResponse.BodyHandlers.discarding())
            },
            fileClipboard = FileClipboard(Clipboard("test")),
        )
    }

    @AfterEach
    fun stop() {
        // The controller is closed while the service it talks to is still running.
        controller.close()
        stub.stop()
    }

    private fun ui(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

    /**
     * Polls every 20 ms for up to 15 s; on timeout check fails with the last state in its message.
     */
    private fun until(done: (ScreenState) -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done(controller.state)) {
            check(System.currentTimeMillis() < end) { "state: ${controller.state}" }
            Thread.sleep(20)
        }
    }

    /**
     * Fails if the directory has not been loaded, or if the number of entries with this email is
     * not exactly one.
     */
    private fun user(email: String) = controller.state.adminDirectory!!.items.single { it.email == email }

    @Test
    fun `an admin invites a user with a drive, resends the mail, changes a role, disables a user, and the invited user signs in`() {
        ui { controller.login() }
        until { it.profile?.role == "admin" && !it.busy }
        ui { controller.prepareInvitation() }
        until { it.adminConnections.isNotEmpty() && !it.invitationBusy }
        val draft = AssignmentDraft(email = "new@caramel.test", targetUid = "newuid", accessMode = "read")
        // The draft gives no connection id, so invitationAssignment builds the assignment from the
        // connections that prepareInvitation just loaded.
        ui { controller.inviteUser(draft.email, draft.invitationAssignment(controller.state.adminConnections), "user") }
        until { !it.invitationBusy }
        val invitation = controller.state.invitation!!
        assertEquals("sent", invitation.deliveryStatus)
        ui { controller.recoverInvitation(draft.email, true) }
        until { !it.invitationBusy }
        // Resending gives a new delivery key, which is how the test tells the second send from the
        // first.
        assertNotEquals(invitation.deliveryKey, controller.state.invitation!!.deliveryKey)

        ui { controller.loadAdminDirectory() }
        until { it.adminDirectory != null && !it.adminBusy }
        assertEquals("pending", user(draft.email).status)
        assertEquals(listOf("newuid"), user(draft.email).scopes.map { it.targetUid })
        ui { AdminUserRoleChanger(controller)(user(draft.email), "admin") }
        until { !it.adminBusy }
        assertEquals("admin", user(draft.email).role)
        ui { AdminUserLifecycleChanger(controller)(user("user@caramel.test"), "disable") }
        until { !it.adminBusy }
        assertEquals("disabled", user("user@caramel.test").status)

        // The invited user signs in with the invited email and finds the invitation accepted.
        ui { controller.logout() }
        until { it.profile == null && !it.busy }
        // Set after logout and before login, because loginBrowser reads it when sign-in runs.
        account = draft.email
        ui { controller.login() }
        until { it.profile != null && !it.busy }
        assertEquals(draft.email, controller.state.profile!!.email)
        assertEquals(listOf("newuid"), controller.state.profile!!.scopes.map { it.displayName })
    }
}
