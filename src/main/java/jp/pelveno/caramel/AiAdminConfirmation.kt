/*
 * Holds the title, body text and button label for one confirmation dialog.
 */
package jp.pelveno.caramel

data class AiAdminConfirmation(
    val title: String,
    val text: String,
    val button: String,
)
