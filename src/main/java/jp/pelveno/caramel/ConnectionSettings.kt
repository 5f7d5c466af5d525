/*
 * Loads connection settings from a JSON file and the credentials file it names, reading each with
 * a 65536-byte cap. Credentials with a top-level "web" entry are rejected, and the client id and
 * optional secret are validated before the private constructor is called.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.jsonObject

class ConnectionSettings private constructor(
    val serviceOrigin: String,
    val clientId: String,
    val clientSecret: String?,
    val localService: Boolean
) {
    companion object {
        fun load(path: Path, localService: Boolean = false): ConnectionSettings {
            val settingsPath = path.toAbsolutePath().normalize()
            val settings = wireJson.decodeFromString<ConnectionFile>(loadReadLimited(settingsPath))
            // A relative google_credentials_file resolves against the settings file's directory,
            // while an absolute one replaces it; e.g. /cfg/conn.json with creds/c.json gives
            // /cfg/creds/c.json.
            val credentialsFile = settingsPath.parent.resolve(settings.googleCredentialsFile).normalize()
            val credentialsText = loadReadLimited(credentialsFile)
            require("web" !in credentialsJson.parseToJsonElement(credentialsText).jsonObject)
            val credentials = credentialsJson.decodeFromString<CredentialsFile>(
                credentialsText
            )
            val installed = credentials.installed
            require(Regex("[A-Za-z0-9_-]{1,200}\\.apps\\.googleusercontent\\.com").matches(installed.clientId))
            val secret = installed.clientSecret
            // A null secret is accepted; otherwise it must be 1 to 4096 printable ASCII characters
            // with no spaces.
            require(secret == null || (secret.length in 1..4096 && secret.all { it in '!'..'~' }))
            ApiClient(settings.serviceOrigin, localService)
            return ConnectionSettings(
                serviceOrigin = settings.serviceOrigin,
                clientId = installed.clientId,
                clientSecret = installed.clientSecret,
                localService = localService
            )
        }

        private fun loadReadLimited(target: Path): String {
            Files.newInputStream(target).use { inputStream ->
                // One byte past the limit is read so that oversized files can be detected.
                val buffer = inputStream.readNBytes(65536 + 1)
                // A file of exactly 65536 bytes passes, while 65537 read bytes mean it is larger
                // and load fails with IllegalArgumentException.
                require(buffer.size <= 65536) { "接続設定が大きすぎます。" }
                return decodeUtf8Strict(buffer)
            }
        }
    }
}
