/*
 * Starts the desktop client and holds the helpers it relies on: listing reuse, prefetch choice,
 * ancestor listing walks, drop checks, window activity and a one-shot update check. main resolves
 * and loads the connection settings, showing an error dialog and returning if either step fails.
 * It then acquires the single instance and builds the controller, updates and runtime before
 * opening a Compose window. When the window is first composed, a DisposableEffect attaches the
 * shutdown callback, restores the login, may start the update check and registers a focus and
 * state listener, which the returned disposer later removes.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension
import java.awt.Frame
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref

// Uses the adopted result if there is one; falls back to a fresh load for recoverable API errors.
fun resolveListing(adopted: Future<Listing>?, load: () -> Listing): Listing {
    // Without an adopted future there is nothing to reuse, so the listing is always loaded
    // directly.
    if (adopted == null) {
        return load()
    }
    return try {
        // get blocks until the adopted load finishes, and !! throws if it produced null.
        adopted.get()!!
    } catch (error: ExecutionException) {
        // If the ExecutionException has no cause, the exception itself is what gets rethrown.
        val cause = error.cause ?: error
        // Only these three ApiError codes fall back to a fresh load; any other cause, such as an
        // ApiError with a different code, is rethrown.
        if (cause is ApiError && cause.code in setOf("try_later", "unsupported", "file_unavailable")) {
            return load()
        }
        throw cause
    }
}

// At most three distinct eligible candidates, in priority order.
fun <T> prefetchCandidates(
    priority: T?,
    favorites: List<T>,
    queued: List<T>,
    visible: List<T>,
    eligible: (T) -> Boolean
): List<T> =
    (listOfNotNull(priority) + favorites + queued + visible).distinct().filter(eligible).take(3)

// Loads the listing of the ancestor of `current` at the given depth, starting from the nearest known folder.
fun loadAncestorListing(
    current: FileEntry,
    parents: List<FileEntry>,
    depth: Int,
    load: (String, List<String>) -> Listing
): Listing {
    // The target must be a strict ancestor: a current path of size 4 allows depths 1 to 3.
    require(depth in 1 until current.path.size)
    // Starts from the shallowest known folder on current's path that is still at or below the
    // target depth. For depth 2 with candidates of sizes 1, 3 and 4, it picks size 3. minBy throws
    // if nothing qualifies.
    var folder = (parents + current)
        .filter { it.isFolder && it.path.size >= depth && current.path.take(it.path.size) == it.path }
        .minBy { it.path.size }
    if (folder.path.size == depth) {
        return load(folder.fileId, folder.path)
    }
    // Each pass loads the parent of folder, one level higher, until the page's folder has the
    // target depth. From size 3 toward depth 1 this loads size 2, then size 1.
    while (true) {
        // Reaching a folder with no parent before the target depth is treated as a ContractError.
        val parentId = folder.parentId ?: throw ContractError()
        val page = load(parentId, folder.path.dropLast(1))
        if (page.folder.path.size == depth) {
            return page
        }
        folder = page.folder
    }
}

/**
 * A move is refused when every entry already sits in the destination, while a copy is allowed.
 * Every entry also needs a permitted and supported create capability of its own kind.
 */
fun acceptsInternalDrop(entries: List<FileEntry>, destination: FileEntry, copy: Boolean): Boolean =
    entries.isNotEmpty() && destination.isFolder &&
        // A folder cannot be dropped into itself or one of its descendants.
        entries.none { it.isFolder && destination.path.take(it.path.size) == it.path } &&
        (copy || entries.any { it.parentId != destination.fileId }) &&
        entries.all { source ->
            destination.capabilities.any { capability ->
                capability.operation == (if (source.isFolder) "create_folder" else "create_file") &&
                    capability.permitted && capability.supported
            }
        }

internal fun updateActive(windowScope: FrameWindowScope, controller: DesktopController) {
    val window = windowScope.window
    // A hidden or minimized window (ICONIFIED bit set) counts as not shown, so the preview is
    // cleared and the window is reported inactive even if it has focus.
    val appWindowShown = window.isVisible && (window.extendedState and Frame.ICONIFIED) == 0
    if (!appWindowShown) {
        controller.clearPreview()
    }
    controller.setWindowActive(window.isActive && appWindowShown)
}

// The check waits until the window is shown, so a background start defers it to the first focus
// that makes the window visible.
internal fun checkUpdates(updatesStarted: Ref.BooleanRef, windowScope: FrameWindowScope, updates: DesktopUpdates?, runtime: DesktopRuntime) {
    // The flag is set before start, so later focus events cannot launch a second check.
    if (!updatesStarted.element && windowScope.window.isVisible) {
        updatesStarted.element = true
        updates?.start(windowScope.window, runtime::exit)
    }
}

fun main(args: Array<String>) {
    // Any failure while resolving the path is handled the same way as a missing config.
    val configPath = try {
        resolveConfigPath(args, System.getenv(), System.getProperty("os.name"))
    } catch (_: Exception) {
        null
    }
    if (configPath == null) {
        JOptionPane.showMessageDialog(
            null,
            "接続設定が見つかりません。設定ファイルを確認してください。",
            "Caramel",
            JOptionPane.ERROR_MESSAGE
        )
        return
    }
    val settings = try {
        ConnectionSettings.load(configPath.toAbsolutePath().normalize(), args.contains("--local-service"))
    } catch (_: Exception) {
        JOptionPane.showMessageDialog(
            null,
            "接続設定を読み込めませんでした。",
            "Caramel",
            JOptionPane.ERROR_MESSAGE
        )
        return
    }
    val dataDirectory = desktopDataDirectory()
    val startInBackground = args.contains("--background")
    // When acquire returns null, main ends without opening a window.
    val instance = DesktopInstance.acquire(dataDirectory, startInBackground) ?: return
    val desktopPreferences = DesktopPreferences()
    // A login vault is only created on Windows; elsewhere the controller gets null.
    val loginVault = if (isWindows()) {
            LoginVault(dataDirectory, settings.serviceOrigin, settings.clientId)
        } else {
            null
        }
    val controller = DesktopController(
        settings = settings,
        preferences = desktopPreferences,
        loginVault = loginVault
    )
    val updates = DesktopUpdates()
    val runtime = DesktopRuntime(
        preferences = desktopPreferences,
        startup = WindowsStartup(),
        controller = controller,
        background = startInBackground,
        updateCheck = { frame, onStarted -> updates.start(frame, onStarted, true) }
    )
    // After a cancelled or failed update, updatesStarted begins as true, which skips the startup
    // check.
    val skipStartupUpdate = args.any { it in setOf("--update-cancelled", "--update-failed") }

    application {
        val state = rememberWindowState(size = DpSize(1080.dp, 700.dp))
        Window(
            onCloseRequest = runtime::closeWindow,
            state = state,
            visible = runtime.visible,
            title = "Caramel"
        ) {
            DisposableEffect(window) {
                // On shutdown, the controller, runtime and instance are closed in that order
                // before the application exits.
                runtime.attach(window) {
                    controller.close()
                    runtime.close()
                    instance.close()
                    exitApplication()
                }
                instance.ready(runtime::show)
                controller.restoreLogin()
                val updatesStarted = Ref.BooleanRef().apply { element = skipStartupUpdate }
                if (args.contains("--update-failed")) {
                    SwingUtilities.invokeLater {
                        JOptionPane.showMessageDialog(
                            window,
                            "更新を完了できませんでした。設定からもう一度更新を確認してください。",
                            "Caramelの更新",
                            JOptionPane.ERROR_MESSAGE
                        )
                    }
                }
                // When starting in the background the window is not visible yet, so this call does
                // nothing and the listener retries on a later focus.
                checkUpdates(updatesStarted, this@Window, updates, runtime)
                window.minimumSize = Dimension(800, 600)
                val listener = WindowActivityListener(this@Window, controller, updatesStarted, updates, runtime)
                window.addWindowFocusListener(listener)
                window.addWindowStateListener(listener)
                // Sets the initial activity state before any focus or state event arrives.
                updateActive(this@Window, controller)
                // The disposer is the effect's result and runs when the window leaves composition.
                ListenerDisposer(this@Window, listener, controller)
            }
            // Makes the runtime available to every composable inside the screen through
            // LocalDesktopRuntime.
            CompositionLocalProvider(LocalDesktopRuntime provides runtime) {
                CaramelScreen(controller, window)
            }
        }
    }
}
