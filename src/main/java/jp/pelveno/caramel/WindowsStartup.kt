/*
 * Registers the packaged executable under the current user's Run key, so Windows starts it with
 * --background at login. supported requires Windows and a real .exe path before anything else
 * happens. set writes or deletes the value, then reads it back through read to confirm the change.
 */
package jp.pelveno.caramel

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.nio.file.Files
import java.nio.file.Path

class WindowsStartup(
    private val executable: Path? = System.getProperty("jpackage.app-path")?.let(Path::of),
    private val key: String = "Software\\Microsoft\\Windows\\CurrentVersion\\Run",
    private val name: String = "Caramel",
) {
    val supported: Boolean
        get() {
            val path = executable
            return System.getProperty("os.name").startsWith("Windows") && path != null &&
                Files.isRegularFile(path) && path.fileName.toString().endsWith(".exe", true)
        }

    fun command(): String {
        require(supported)
        val app = executable!!.toAbsolutePath().normalize().toString()
        // The path is wrapped in quotes, so a quote or line break inside it would break the
        // command.
        require(app.none { it == '"' || it == '\n' || it == '\r' })
        // The two quotes and " --background" take 15 characters, so the path can hold at most 245.
        return "\"$app\" --background".also { require(it.length <= 260) }
    }

    fun read(): String? =
        if (isWindows() && Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, key, name)) {
            Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, key, name)
        } else null

    fun set(enabled: Boolean) {
        // Off Windows, disabling does nothing and enabling throws.
        if (!isWindows()) {
            require(!enabled)
            return
        }
        if (enabled) {
            val value = command()
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, key)
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, key, name, value)
            check(read() == value)
        } else {
            if (read() != null) Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, key, name)
            check(read() == null)
        }
    }
}
