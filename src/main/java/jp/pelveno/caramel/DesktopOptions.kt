/*
 * Holds desktop settings; kinds defaults to every key of notificationKinds.
 */
package jp.pelveno.caramel

data class DesktopOptions(
    val resident: Boolean = true,
    val startup: Boolean = false,
    val notifications: Boolean = true,
    val showNames: Boolean = false,
    val kinds: Set<String> = notificationKinds.keys,
)
