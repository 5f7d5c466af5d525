/*
 * Wraps a list of AdminConnection items in one class that kotlinx.serialization can encode and
 * decode.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable data class AdminConnections(val items: List<AdminConnection>)
