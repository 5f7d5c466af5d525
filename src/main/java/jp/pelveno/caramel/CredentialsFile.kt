package jp.pelveno.caramel

import kotlinx.serialization.Serializable

/**
 * Credentials must sit under a top-level "installed" key.
 */
@Serializable
data class CredentialsFile(val installed: InstalledCredentials)
