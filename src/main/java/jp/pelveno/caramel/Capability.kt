/*
 * Serializable record of whether one operation is permitted and supported, with its conditions.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable
data class Capability(
    val operation: String,
    val permitted: Boolean,
    val supported: Boolean,
    val conditions: List<String>,
    val reason: String,
)
