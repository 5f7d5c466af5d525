/*
 * Holds a list of AdminDirectoryUser items and a truncated Boolean, both serializable with
 * kotlinx.serialization.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable data class AdminDirectory(val items: List<AdminDirectoryUser>, val truncated: Boolean)
