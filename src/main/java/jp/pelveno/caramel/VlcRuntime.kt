/*
 * Finds the bundled libVLC directory and lazily loads the native API, requiring both libraries to
 * be present and a version starting with 3.
 */
package jp.pelveno.caramel

import com.sun.jna.Library
import com.sun.jna.NativeLibrary
import com.sun.jna.Native
import java.nio.file.Files
import java.nio.file.Path

internal object VlcRuntime {
    /**
     * Prefers the packaged app's resources directory property, else a path resolved against the
     * working directory.
     */
    val directory: Path
        get() = System.getProperty("compose.application.resources.dir")
            ?.let { Path.of(it, "media", "vlc") }
            ?: Path.of("distribution-resources", "windows", "media", "vlc").toAbsolutePath()

    val api: LibVlc by lazy {
        val directory = directory
        // A failed check throws, and lazy retries on the next access.
        check(Files.isRegularFile(directory.resolve("libvlc.dll")) && Files.isRegularFile(directory.resolve("libvlccore.dll")))
        val options = mapOf(Library.OPTION_STRING_ENCODING to "UTF-8", Library.OPTION_OPEN_FLAGS to 8)
        // Preload libvlccore so libvlc can resolve it
        NativeLibrary.getInstance(directory.resolve("libvlccore.dll").toString(), options)
        Native.load(directory.resolve("libvlc.dll").toString(), LibVlc::class.java, options)
            .also { check(it.libvlc_get_version().startsWith("3.")) }
    }
}
