/*
 * Stores each account's conversation sessions as encrypted files in a folder named by the
 * account's SHA-256 hash in hex. A file holds a 12-byte random nonce followed by the AES-GCM
 * ciphertext with its 128-bit tag. The account's UTF-8 bytes are bound in as associated data, so a
 * file under another account fails authentication when read. Each save checks and bumps the
 * revision, then writes a temporary file and atomically moves it over the old one. All public
 * methods synchronize on the store, so the revision check and the write cannot interleave.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

/**
 * Keeps each session as one AES-GCM file under root/<sha256 of account>/, sealed with the key
 * that [key] hands out for that account. Revisions follow MemoryAiConversationStore.
 */
class EncryptedAiConversationStore(private val root: Path, private val key: (String) -> SecretKeySpec) : AiConversationStore {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The folder name is always 64 hex characters, whatever characters the account contains.
     */
    private fun folder(account: String) = root.resolve(
        MessageDigest.getInstance("SHA-256").digest(account.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) },
    )

    private fun file(account: String, id: String): Path {
        // Only letters, digits and hyphens pass, so an id cannot add path separators or dots and
        // the file stays directly inside the account folder.
        require(id.matches(Regex("[A-Za-z0-9-]{1,64}"))) { "会話のIDを確認できません。" }
        return folder(account).resolve("$id.session")
    }

    private fun read(account: String, path: Path): AiSession {
        val bytes = Files.readAllBytes(path)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The nonce comes from the first 12 bytes, and the ciphertext starts right after it.
        cipher.init(Cipher.DECRYPT_MODE, key(account), GCMParameterSpec(128, bytes, 0, 12))
        cipher.updateAAD(account.toByteArray(Charsets.UTF_8))
        return json.decodeFromString(AiSession.serializer(), String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8))
    }

    @Synchronized override fun list(account: String): List<AiSessionSummary> {
        val folder = folder(account)
        if (!Files.isDirectory(folder)) return emptyList()
        return Files.list(folder).use { paths -> paths.filter { it.toString().endsWith(".session") }.toList() }
            .map { read(account, it).let { session -> AiSessionSummary(session.id, session.title, session.updatedAt) } }
            .sortedWith(AiSessionUpdatedAtDescending())
    }

    @Synchronized override fun load(account: String, id: String): AiSession? =
        file(account, id).takeIf(Files::exists)?.let { read(account, it) }

    @Synchronized override fun save(account: String, session: AiSession): AiSession {
        val target = file(account, session.id)
        // Optimistic check: a stored revision of 3 accepts only a session carrying 3, which is
        // then saved as 4; a new session with revision 0 passes when no file exists.
        check((load(account, session.id)?.revision ?: 0L) == session.revision) { "別の画面で会話が更新されています。別の会話として保存してください。" }
        val saved = session.copy(revision = session.revision + 1)
        // A fresh random nonce is used for every save, so the same key never reuses a nonce.
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(account), GCMParameterSpec(128, nonce))
        cipher.updateAAD(account.toByteArray(Charsets.UTF_8))
        Files.createDirectories(target.parent)
        // The temporary file is created in the target folder so the move stays on one file system
        // and can be atomic.
        val temporary = Files.createTempFile(target.parent, "session-", ".tmp")
        try {
            Files.write(temporary, nonce + cipher.doFinal(json.encodeToString(AiSession.serializer(), saved).toByteArray(Charsets.UTF_8)))
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move this finds nothing; after a failure it removes the partial
            // file.
            Files.deleteIfExists(temporary)
        }
        return saved
    }

    @Synchronized override fun delete(account: String, id: String) {
        // Deleting a missing session does nothing, while an invalid id throws from file before
        // anything is touched.
        Files.deleteIfExists(file(account, id))
    }
}
