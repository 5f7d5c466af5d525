/*
 * Links a connection id and generation to a target uid, display name and access mode; serialized
 * under snake_case keys, with all five fields required strings.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InvitationAssignment(
    @SerialName("connection_id")
    val connectionId: String,
    @SerialName("connection_generation")
    val connectionGeneration: String,
    @SerialName("target_uid")
    val targetUid: String,
    @SerialName("display_name")
    val displayName: String,
    @SerialName("access_mode")
    val accessMode: String,
)
