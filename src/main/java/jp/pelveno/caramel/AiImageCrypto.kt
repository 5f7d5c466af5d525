package jp.pelveno.caramel

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One X25519 key pair per relay channel. seal encrypts for another channel's public key with a
 * fresh ephemeral key pair and AES-256-GCM bound to the job id; open reverses it with this pair.
 * The envelope is base64 of: ephemeral public key length, the key, 12-byte nonce, ciphertext.
 */
class AiImageCrypto {
    private val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
    val publicKey: String = Base64.getEncoder().encodeToString(pair.public.encoded)

    fun seal(plain: ByteArray, recipient: String, id: String): String {
        val ephemeral = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = cipher(Cipher.ENCRYPT_MODE, ephemeral.private, publicKey(recipient), nonce, id)
        val encoded = ephemeral.public.encoded
        val sealed = cipher.doFinal(plain)
        return Base64.getEncoder().encodeToString(
            ByteBuffer.allocate(4 + encoded.size + nonce.size + sealed.size)
                .putInt(encoded.size).put(encoded).put(nonce).put(sealed).array(),
        )
    }

    // A changed byte, another id or another recipient fails the GCM tag check and throws.
    fun open(sealed: String, id: String): ByteArray {
        val buffer = ByteBuffer.wrap(Base64.getDecoder().decode(sealed))
        val size = buffer.int
        require(size in 1..128 && buffer.remaining() > size + 12 + 16) { "暗号化された内容を確認できません。" }
        val encoded = ByteArray(size).also(buffer::get)
        val nonce = ByteArray(12).also(buffer::get)
        val body = ByteArray(buffer.remaining()).also(buffer::get)
        val sender = KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(encoded))
        return cipher(Cipher.DECRYPT_MODE, pair.private, sender, nonce, id).doFinal(body)
    }

    private fun publicKey(value: String): PublicKey =
        KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(value)))

    private fun cipher(mode: Int, own: PrivateKey, other: PublicKey, nonce: ByteArray, id: String): Cipher {
        val agreement = KeyAgreement.getInstance("X25519").apply { init(own); doPhase(other, true) }
        val key = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret() + id.toByteArray(Charsets.UTF_8))
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(id.toByteArray(Charsets.UTF_8))
        }
    }
}
