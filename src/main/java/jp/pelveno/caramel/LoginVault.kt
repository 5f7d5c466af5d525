/*
 * Stores the refresh token with account, origin and client id in one DPAPI-encrypted file, and
 * reads it back only if the origin and client id match this vault's.
 */
package jp.pelveno.caramel

import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinCrypt
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class LoginVault(
	private val directory: Path,
	private val origin: String,
	private val clientId: String,
) {
	private val file = directory.resolve("login.dpapi")

	fun save(session: LoginSession) {
		// A session without a refresh token cannot be saved and fails with the auth_required code.
		val refreshToken = session.refreshToken ?: throw ApiError("auth_required")
		val secret = wireJson.encodeToString(
			SavedLogin(
				accountId = session.profile.accountId,
				refreshToken = refreshToken,
				origin = origin,
				clientId = clientId,
			)
		).toByteArray(Charsets.UTF_8)
		// Encrypted with Windows DPAPI; the plaintext buffer is wiped right after.
		val protectedSecret = try {
			Crypt32Util.cryptProtectData(secret, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN)
		} finally {
			secret.fill(0)
		}
		Files.createDirectories(directory)
		// Moving a finished temporary file over the target keeps readers from seeing a partial
		// file, and the finally removes the temporary file if the move fails.
		val temporary = Files.createTempFile(directory, "login-", ".tmp")
		try {
			Files.write(temporary, protectedSecret)
			Files.move(
				temporary,
				file,
				StandardCopyOption.ATOMIC_MOVE,
				StandardCopyOption.REPLACE_EXISTING,
			)
		} finally {
			protectedSecret.fill(0)
			Files.deleteIfExists(temporary)
		}
	}

	fun load(): SavedLogin? {
		if (!Files.exists(file)) return null
		val size = Files.size(file)
		// An empty or oversized file fails with IllegalArgumentException before decryption.
		require(size in 1L..65_536L)
		val secret = Crypt32Util.cryptUnprotectData(
			Files.readAllBytes(file),
			WinCrypt.CRYPTPROTECT_UI_FORBIDDEN,
		)
		val login = try {
			wireJson.decodeFromString<SavedLogin>(decodeUtf8Strict(secret))
		} finally {
			secret.fill(0)
		}
		// A saved login for another origin or client id, a blank account, or a token outside
		// printable ASCII 0x21 to 0x7e throws instead of returning null.
		require(
			login.origin == origin &&
				login.clientId == clientId &&
				login.accountId.isNotBlank() &&
				login.refreshToken.length in 1..16_384 &&
				login.refreshToken.all { it in '\u0021'..'\u007e' }
		)
		return login
	}

	fun clear() {
		Files.deleteIfExists(file)
	}
}
