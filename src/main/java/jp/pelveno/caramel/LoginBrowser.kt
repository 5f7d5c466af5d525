/*
 * Opens a login URI with the desktop browser and hands any failure to a fallback. By default, the
 * fallback runs msedge.exe from standard Windows install folders.
 */
package jp.pelveno.caramel

import java.awt.Desktop
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

fun openLoginBrowser(
    uri: URI,
    browse: (URI) -> Unit = { Desktop.getDesktop().browse(it) },
    fallback: (URI) -> Unit = ::openWindowsLoginBrowser,
) {
    try { browse(uri) } catch (error: Exception) {
        // An interruption is rethrown, so a cancelled login never opens a second browser.
        if (error is InterruptedException) throw error
        fallback(uri)
    }
}

/** Windows-only final fallback; it avoids shell parsing. */
private fun openWindowsLoginBrowser(uri: URI) {
    if (!isWindows()) throw IOException("browser_unavailable")
    val browser = listOf("ProgramFiles(x86)", "ProgramFiles", "LOCALAPPDATA")
        .mapNotNull { System.getenv(it)?.takeIf(String::isNotBlank) }
        .map { Path.of(it, "Microsoft", "Edge", "Application", "msedge.exe") }
        .firstOrNull(Files::isRegularFile) ?: throw IOException("browser_unavailable")
    // The URI goes as a single argument, never through a shell.
    ProcessBuilder(browser.toString(), uri.toASCIIString()).start()
}
