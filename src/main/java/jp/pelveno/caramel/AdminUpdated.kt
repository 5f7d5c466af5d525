/*
 * Serializable response holding one flag, updated, from an admin update.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable
data class AdminUpdated(val updated: Boolean)
