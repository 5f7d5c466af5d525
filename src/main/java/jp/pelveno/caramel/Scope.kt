/*
 * Serializable scope that pairs an access context with a display name and access mode, stored
 * under snake_case keys.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Scope(
    val context: AccessContext,
    @SerialName("display_name")
    val displayName: String,
    @SerialName("access_mode")
    val accessMode: String,
)
