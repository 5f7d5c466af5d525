/*
 * Persists DesktopOptions in a java.util.prefs node and exposes the current value as Compose
 * state. The constructor reads each key with the same defaults as DesktopOptions, and save writes,
 * flushes and only then publishes the new value.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.prefs.Preferences

val notificationKinds: LinkedHashMap<String, String> = linkedMapOf(
    "created" to "ファイル・フォルダの追加",
    "changed" to "更新・移動・名前変更",
    "deleted" to "削除",
    "restored" to "復元",
    "shared" to "共有",
    "comments" to "コメント",
    "tags" to "タグ",
)

class DesktopPreferences(
    private val prefs:
        Preferences = Preferences.userRoot().node(
            "jp/pelveno/caramel/desktop",
        ),
) {
    // Kinds are stored as a comma-joined list; unknown names are dropped, and an empty stored
    // string yields an empty set.
    var options by mutableStateOf(
        DesktopOptions(
            resident = prefs.getBoolean("resident", true),
            startup = prefs.getBoolean("startup", false),
            notifications = prefs.getBoolean("notifications", true),
            showNames = prefs.getBoolean("show_names", false),
            kinds = prefs.get(
                "notification_kinds",
                notificationKinds.keys.joinToString(","),
            ).split(",").filter(notificationKinds::containsKey).toSet(),
        ),
    )
        private set

    fun save(value: DesktopOptions) {
        // Rejecting unknown kinds keeps the stored list consistent with the filter used when
        // loading.
        require(value.kinds.all(notificationKinds::containsKey))
        prefs.putBoolean("resident", value.resident)
        prefs.putBoolean("startup", value.startup)
        prefs.putBoolean("notifications", value.notifications)
        prefs.putBoolean("show_names", value.showNames)
        prefs.put("notification_kinds", value.kinds.joinToString(","))
        // If flush throws, options keeps its previous value.
        prefs.flush()
        options = value
    }
}
