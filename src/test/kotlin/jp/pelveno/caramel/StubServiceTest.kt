package jp.pelveno.caramel

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import jp.pelveno.caramel.stub.StubService
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Signs in and works on files against the stand-in in stubs/, the way the program does with --local-service. */
class StubServiceTest {
    private val stub = StubService.start(0)
    private val api = ApiClient(stub.origin, true)

    @AfterEach
    fun stop() = stub.stop()

    /** Challenge → browser step (finished by the stand-in's /signin) → callback → /token → login. */
    private fun signIn(email: String): LoginSession {
        val dir = Files.createTempDirectory("caramel-stub")
        Files.writeString(dir.resolve("connection.json"), """{"service_origin": "${stub.origin}", "google_credentials_file": "credentials.json"}""")
        Files.copy(Path.of("stubs/google-credentials.json"), dir.resolve("credentials.json"))
        val settings = ConnectionSettings.load(dir.resolve("connection.json"), localService = true)
        val oauth = DesktopOAuth(api, settings, URI.create("${stub.origin}/token"))
        fun encoded(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
        return oauth.signIn(openBrowser = { login ->
            val finish = URI.create("${stub.origin}/signin?url=${encoded(login.toString())}&account=${encoded(email)}")
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(finish).build(), HttpResponse.BodyHandlers.discarding())
        })
    }

    @Test
    fun signsInAndReadsTheProfile() {
        val session = signIn("admin@caramel.test")
        assertEquals("admin", session.profile.role)
        assertEquals(session.profile, api.me(session.idToken))
    }

    @Test
    fun listsAndUploadsInChunks() {
        val session = signIn("user@caramel.test")
        val token = session.idToken
        val context = session.profile.scopes.first { it.accessMode == "write" }.context
        val folder = api.root(context, token).entries.first { it.isFolder }
        val data = ByteArray((5 shl 20) + 3) { it.toByte() }
        var ticket = api.beginUpload(context, folder, "data.bin", data.size.toLong(), token).ticket
        ticket = api.uploadChunk(context, ticket, 1, data.copyOf(5 shl 20), token)
        ticket = api.uploadChunk(context, ticket, 2, data.copyOfRange(5 shl 20, data.size), token)
        val entry = api.commitUpload(context, ticket, folder, "data.bin", token)
        assertEquals(entry, api.list(context, folder, token).entries.single { it.name == "data.bin" })
        assertArrayEquals(data.copyOfRange(5 shl 20, data.size), api.content(context, entry, 5L shl 20, 3, token))
        assertEquals("destination_exists", assertThrows<ApiError> { api.beginUpload(context, folder, "data.bin", 1, token) }.code)
    }
}
