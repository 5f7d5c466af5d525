/*
 * Describes one setting as plain values that kotlinx.serialization can encode and decode.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every field.
 */
@Serializable
data class SettingField(
    val key: String,
    val label: String,
    val value: String,
    val kind: String,
    val choices: List<String>,
    val editable: Boolean,
    val help: String,
)
