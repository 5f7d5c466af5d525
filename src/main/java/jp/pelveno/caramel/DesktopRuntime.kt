/*
 * Connects a Compose desktop window to the system tray, the Windows startup entry, stored
 * preferences and the AI hooks of a `DesktopController`. `attach` must run once the window exists.
 * It builds the tray menu and icon, then installs the controller's notification delivery, AI
 * settings handler and AI work-event handler, and then reconciles the startup entry. `visible`,
 * `settingsOpen` and `error` are Compose state read by the UI. `save` writes the startup entry
 * before the stored options. `close` swaps the controller hooks for inert or throwing ones and
 * removes the tray icon.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.Frame
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DesktopRuntime(
    val preferences: DesktopPreferences,
    private val startup: WindowsStartup,
    private val controller: DesktopController,
    background: Boolean,
    private val updateCheck: (Frame, () -> Unit) -> Unit = { _, _ -> },
) : AutoCloseable {
    val traySupported = SystemTray.isSupported()
    // The window starts hidden only when launched in background with the resident option on and a
    // tray available; for example, background=true, resident=true and no tray gives true.
    var visible by mutableStateOf(!background || !preferences.options.resident || !traySupported)
        private set
    var settingsOpen by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
        private set
    val startupSupported get() = startup.supported
    private var frame: Frame? = null
    private var tray: TrayIcon? = null
    private var quit: () -> Unit = {}
    private var aiNotice: AiWorkEvent? = null

    fun attach(window: Frame, exit: () -> Unit) {
        frame = window
        quit = exit
        // Any failure while building the tray, such as an unreadable logo or a rejected `add`,
        // forces the window visible and reports the problem through `error`.
        try {
            if (traySupported) {
                val menu = PopupMenu()
                menu.attachItem("Caramelを開く", ::show)
                menu.attachItem("設定") {
                    show()
                    settingsOpen = true
                }
                menu.addSeparator()
                menu.attachItem("Caramelを終了") { quit() }
                val icon = TrayIcon(javaClass.getResourceAsStream("/caramel-logo.png").use { ImageIO.read(it) }, "Caramel", menu)
                icon.isImageAutoSize = true
                // Activating the icon reopens the window and, if an AI event was recorded, reveals
                // that event's request.
                icon.addActionListener {
                    SwingUtilities.invokeLater {
                        show()
                        aiNotice?.let { controller.ai.revealRequest(it.sessionId, it.requestId) }
                    }
                }
                SystemTray.getSystemTray().add(icon)
                tray = icon
            }
        } catch (_: Exception) {
            visible = true
            error = "タスクトレイへ登録できませんでした。ウィンドウを開いたまま使用できます。"
        }
        // `tray` stays null when the tray is unsupported or failed, so notifications are then
        // silently dropped.
        controller.notifications.deliver = { title, text -> tray?.displayMessage(title, text, TrayIcon.MessageType.INFO) }
        // The caller's thread blocks while the body runs on the Swing event thread. The result and
        // any failure travel back through atomic references, and the failure is rethrown on the
        // caller's thread. `checkpoint` runs before, inside and after the hop.
        controller.aiSettingsAction = { mode, arguments, checkpoint ->
            val output = AtomicReference<JsonElement>()
            val failure = AtomicReference<Throwable?>()
            checkpoint()
            SwingUtilities.invokeAndWait {
                try {
                    checkpoint()
                    // `dark` and `accent` are parsed here only to validate them, so a bad value
                    // throws before anything is written.
                    require(arguments.keys.all { it in setOf("resident", "startup", "notifications", "showNames", "kinds", "dark", "accent") }) { "設定項目を確認してください。" }
                    arguments["dark"]?.let { (it as JsonPrimitive).content.toBooleanStrict() }
                    arguments["accent"]?.let { ThemeAccent.valueOf((it as JsonPrimitive).content) }
                    // Read mode accepts no arguments at all.
                    if (mode == "read") require(arguments.isEmpty())
                    if (mode == "update") {
                        val old = preferences.options
                        // Absent keys keep their old values. The startup default comes from the
                        // actual registration, not from the stored flag.
                        val next = old.copy(
                            resident = arguments.flag("resident", old.resident),
                            startup = arguments.flag("startup", startupEnabled()),
                            notifications = arguments.flag("notifications", old.notifications),
                            showNames = arguments.flag("showNames", old.showNames),
                            kinds = arguments["kinds"]?.let { value -> (value as JsonArray).map { (it as JsonPrimitive).content }.toSet() } ?: old.kinds,
                        )
                        require(next.kinds.all { it in notificationKinds })
                        // `save` reports failure by returning false, and `check` turns that into
                        // an exception for the caller.
                        check(save(next)) { "端末設定の保存結果を確認できません。" }
                        // The values are read back after saving, so a store that silently differs
                        // still fails the call.
                        check(preferences.options == next && startupEnabled() == next.startup) { "端末設定の読戻しが一致しません。" }
                    }
                    val options = preferences.options
                    // Only the appearance keys are passed on. Its result keys are put last, so any
                    // key that matches an earlier one replaces it.
                    val appearance = controller.aiAppearanceAction(mode, JsonObject(arguments.filterKeys { it in setOf("dark", "accent") }))
                    output.set(buildJsonObject {
                        put("outcome", "committed")
                        put("didWrite", mode == "update")
                        put("resident", options.resident)
                        put("startup", startupEnabled())
                        put("notifications", options.notifications)
                        put("showNames", options.showNames)
                        put("kinds", JsonArray(options.kinds.map(::JsonPrimitive)))
                        appearance.forEach { (key, value) -> put(key, value) }
                    })
                } catch (error: Throwable) {
                    failure.set(error)
                }
            }
            failure.get()?.let { throw it }
            checkpoint()
            output.get()
        }
        // The last event is kept so that a later tray activation can reveal its request.
        controller.aiWorkEvent = { event ->
            aiNotice = event
            val title = when (event.phase) {
                "completed" -> "Caramel：AI処理が完了しました"
                "paused" -> "Caramel：AIから質問・確認があります"
                "attention" -> "Caramel：AIから質問・確認があります"
                else -> "Caramel：AI処理の結果を確認してください"
            }
            if (event.phase == "attention" || !(event.visible && visible && frame?.isActive == true)) {
                tray?.displayMessage(title, "Caramelを開いて元の依頼を確認してください。", TrayIcon.MessageType.INFO)
            }
        }
        if (preferences.options.startup && startup.supported) {
            try {
                // An existing entry is rewritten. A missing one turns the stored startup option
                // off instead.
                if (startup.read() != null) startup.set(true) else preferences.save(preferences.options.copy(startup = false))
            } catch (_: Exception) {
                error = "Windowsスタートアップの登録を確認できませんでした。設定から確認してください。"
            }
        }
    }

    fun show() {
        visible = true
        frame?.apply {
            // Clears only the iconified bit, so the maximized bits survive restoring.
            extendedState = extendedState and Frame.ICONIFIED.inv()
            isVisible = true
            toFront()
            requestFocus()
        }
    }

    fun closeWindow() {
        // The window hides to the tray only when the app is resident and a tray icon exists;
        // otherwise closing quits.
        if (preferences.options.resident && tray != null) {
            controller.clearPreview()
            visible = false
            controller.setWindowActive(false)
        } else quit()
    }

    fun exit() = quit()

    fun checkForUpdates() {
        frame?.let { window -> updateCheck(window, ::exit) }
    }

    fun startupEnabled(): Boolean = try {
        startup.supported && startup.read() != null
    } catch (_: Exception) {
        // If reading the startup entry fails, the stored flag is trusted.
        preferences.options.startup
    }

    fun save(options: DesktopOptions): Boolean {
        val old = preferences.options
        error = null
        try {
            // Startup needs residency and platform support; for example, startup=true with
            // resident=false throws here and `save` returns false.
            require(!options.startup || (options.resident && startup.supported))
            // The startup entry is written only when the request differs from either the stored
            // flag or the actual registration.
            if (options.startup != old.startup || startupEnabled() != options.startup) startup.set(options.startup)
            preferences.save(options)
            if (!options.resident) show()
            controller.notifications.reset()
            controller.notifications.poll()
            return true
        } catch (_: Exception) {
            try {
                // This is a best-effort revert of the startup entry, and its own failure is
                // ignored.
                startup.set(old.startup)
            } catch (_: Exception) {
            }
            error = "設定を保存できませんでした。ログイン状態とWindowsのスタートアップ設定を確認してください。"
            return false
        }
    }

    // A value must be exactly "true" or "false". Any other text, or a non-primitive value, throws.
    private fun JsonObject.flag(name: String, previous: Boolean) = this[name]?.let { (it as JsonPrimitive).content.toBooleanStrict() } ?: previous

    private fun PopupMenu.attachItem(label: String, action: () -> Unit) = MenuItem(label).also { item ->
        item.addActionListener { SwingUtilities.invokeLater(action) }
        add(item)
    }

    override fun close() {
        // After close, AI settings calls fail with an error instead of reaching a released window.
        controller.aiSettingsAction = { _, _, _ -> throw IllegalStateException("本人の設定画面へ接続できません。") }
        controller.aiWorkEvent = {}
        aiNotice = null
        controller.notifications.deliver = { _, _ -> }
        tray?.let(SystemTray.getSystemTray()::remove)
        tray = null
        frame = null
    }
}

/**
 * The default is null, so a reader must handle a missing runtime.
 */
internal val LocalDesktopRuntime = staticCompositionLocalOf<DesktopRuntime?> { null }
