/*
 * Serializable shape of the settings file: the service origin and a credentials file path, under
 * snake_case JSON keys.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConnectionFile(
    @SerialName("service_origin")
    val serviceOrigin: String,
    @SerialName("google_credentials_file")
    val googleCredentialsFile: String
)
