/*
 * Serializable pair of a connection id and its generation; decoding requires both snake_case keys.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminConnection(
    @SerialName("connection_id") val connectionId: String,
    @SerialName("connection_generation") val connectionGeneration: String
)
