/*
 * Places conversation data under LOCALAPPDATA, or a home-directory fallback, and builds an
 * EncryptedAiConversationStore whose key function maps each account to a 32-byte AES key. The key
 * is created once, protected with Windows DPAPI, and saved in a file named by the account's
 * SHA-256 hash. Every call reads that file back and unprotects it.
 */
package jp.pelveno.caramel

import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinCrypt
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec

fun windowsAiDataRoot(): Path = Path.of(System.getenv("LOCALAPPDATA") ?: "${System.getProperty("user.home")}/.local/share", "Caramel", "ai-conversations")

fun windowsAiConversationStore(root: Path = windowsAiDataRoot()): AiConversationStore = EncryptedAiConversationStore(root) { account ->
  val name = MessageDigest.getInstance("SHA-256").digest(account.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
  val keyFile = root.resolve("keys").resolve("$name.dpapi")
  // One key file per account, guarded by a lock on its interned path
  synchronized(keyFile.toAbsolutePath().toString().intern()) {
    Files.createDirectories(keyFile.parent)
    if (!Files.exists(keyFile)) {
      // A fresh random AES key, stored DPAPI-protected and moved into place atomically
      val plain = ByteArray(32).also(SecureRandom()::nextBytes)
      val protected = try { Crypt32Util.cryptProtectData(plain, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN) } finally { plain.fill(0) }
      val temporary = Files.createTempFile(keyFile.parent, "key-", ".tmp")
      // After a successful move, deleteIfExists finds nothing; if the write or move fails, it
      // removes the partial temporary file.
      try { Files.write(temporary, protected); Files.move(temporary, keyFile, StandardCopyOption.ATOMIC_MOVE) } finally { Files.deleteIfExists(temporary); protected.fill(0) }
    }
    // The size bounds are checked before the whole file is read into memory.
    require(!Files.isSymbolicLink(keyFile) && Files.size(keyFile) in 1..65536L)
    val key = Crypt32Util.cryptUnprotectData(Files.readAllBytes(keyFile), WinCrypt.CRYPTPROTECT_UI_FORBIDDEN)
    // The unprotected key must be exactly 32 bytes, the AES-256 key size, and the raw buffer is
    // zeroed afterwards.
    try { require(key.size == 32); SecretKeySpec(key, "AES") } finally { key.fill(0) }
  }
}
