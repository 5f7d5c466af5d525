/*
 * Runs ApiClient against a local HttpServer that answers every path with the status and body the
 * test last set. It checks the origin rules, how error codes are chosen, the response size limit
 * and duplicate JSON keys.
 */
package jp.pelveno.caramel

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ApiClientTest {
    private var status = 200
    private var body = ""
    /**
     * Port 0 lets the system pick a free port. The handler reads status and body at request time,
     * so each test sets them before it calls.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val origin = "http://127.0.0.1:${server.address.port}"
    private fun client() = ApiClient(origin, allowLoopback = true)

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `plain http is accepted only for an allowed bare loopback origin`() {
        assertThrows<IllegalArgumentException> { ApiClient(origin) }
        // An origin with a path is refused even when loopback is allowed.
        assertThrows<IllegalArgumentException> { ApiClient("$origin/v1", allowLoopback = true) }
        body = """{"challenge_id":"c1","nonce":"n1","expires_at":1}"""
        assertEquals("c1", client().challenge().challengeId)
    }

    @Test
    fun `an error status takes the body's code, else one from the status`() {
        status = 403
        body = """{"error":{"code":"invitation_required"}}"""
        assertEquals("invitation_required", assertThrows<ApiError> { client().challenge() }.code)
        status = 401
        body = "<html>denied</html>"
        // This body is not the JSON error shape, so only the status is left to go on: 401 gives
        // auth_required.
        assertEquals("auth_required", assertThrows<ApiError> { client().challenge() }.code)
    }

    @Test
    fun `a body over the limit is refused`() {
        // This body is one byte past 64 KiB and all whitespace. It is refused for its size and
        // surfaces as invalid_response.
        body = " ".repeat(64 * 1024 + 1)
        assertEquals("invalid_response", assertThrows<ApiError> { client().challenge() }.code)
    }

    @Test
    fun `a repeated key fails the contract`() {
        body = """{"challenge_id":"c1","challenge_id":"c2","nonce":"n1","expires_at":1}"""
        assertThrows<ContractError> { client().challenge() }
    }
}
