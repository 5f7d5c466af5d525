package jp.pelveno.caramel

import kotlinx.serialization.Serializable

/**
 * Credentials must sit under a top-level "installed" key; usable only in this file.
 */
@Serializable
private data class CredentialsFile(val installed: InstalledCredentials)
