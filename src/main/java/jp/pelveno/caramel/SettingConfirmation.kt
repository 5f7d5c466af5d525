/*
 * Holds a title, a message and an apply callback that takes no arguments and returns Unit.
 */
package jp.pelveno.caramel

data class SettingConfirmation(val title: String, val message: String, val apply: () -> Unit)
