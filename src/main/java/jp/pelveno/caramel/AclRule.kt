/*
 * Serializable access rule in which each bit of mask and permissions together encodes a
 * three-state choice.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per bit, choice returns 0 when the bit is unmasked, 1 when it is permitted, and 2 when it is
 * masked but denied; choose sets both fields to match.
 */
@Serializable
data class AclRule(
    val type: String,
    val id: String,
    val mask: Int,
    val permissions: Int,
    @SerialName("display_name") val displayName: String = id,
) { fun choice(bit: Int) = when { mask and bit == 0 -> 0; permissions and bit != 0 -> 1; else -> 2 }; fun choose(bit: Int, choice: Int) = copy(mask = if (choice == 0) mask and bit.inv() else mask or bit, permissions = if (choice == 1) permissions or bit else permissions and bit.inv()) }
