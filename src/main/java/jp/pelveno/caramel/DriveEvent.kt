/*
 * One activity event decoded with kotlinx.serialization; occurredAt maps the occurred_at key.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DriveEvent(
    val id: Long,
    val kind: String,
    val name: String,
    @SerialName("occurred_at") val occurredAt: String,
)
