/*
 * Seals a payload for the receiver's public key under a job id, using a separate AiImageCrypto as
 * the sender. It checks that the receiver opens it, and that open throws for a tampered payload or
 * another job id.
 */
package jp.pelveno.caramel

import java.util.Base64
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AiImageCryptoTest {
    @Test
    fun sealedPayloadOpensOnlyUntouchedForItsJob() {
        val receiver = AiImageCrypto()
        val payload = "画像の依頼".toByteArray()
        val sealed = AiImageCrypto().seal(payload, receiver.publicKey, "job-1")
        assertArrayEquals(payload, receiver.open(sealed, "job-1"))
        // Flips the lowest bit of the last decoded byte, then re-encodes it.
        val bytes = Base64.getDecoder().decode(sealed).also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        assertThrows<Exception> { receiver.open(Base64.getEncoder().encodeToString(bytes), "job-1") }
        assertThrows<Exception> { receiver.open(sealed, "job-2") }
    }
}
