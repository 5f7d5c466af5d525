/*
 * Hands a downloaded installer to a PowerShell helper that applies it to a running Caramel.exe.
 * launch copies the bundled script beside the installer and starts Windows PowerShell. It passes
 * the parent process id, the paths, and the expected version, SHA-256 and byte count. It then
 * waits for the script to create a "ready" file in that folder. The process is returned only if
 * that file exists and the script is still running; otherwise the process is stopped and both
 * files are deleted.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit

class WindowsUpdateInstaller {
    fun launch(
        installer: Path,
        release: DesktopRelease,
        application: Path,
        parentProcessId: Long = ProcessHandle.current().pid(),
    ): Process {
        require(Files.isRegularFile(application) && application.fileName.toString() == "Caramel.exe")
        // The executable is located under SystemRoot instead of being looked up on PATH.
        val powershell = Path.of(
            requireNotNull(System.getenv("SystemRoot")),
            "System32", "WindowsPowerShell", "v1.0", "powershell.exe",
        )
        require(Files.isRegularFile(powershell))
        val updateDirectory = installer.toAbsolutePath().parent
        val helper = updateDirectory.resolve("apply-windows-update.ps1")
        val ready = updateDirectory.resolve("ready")
        // A marker left over from before would pass the wait at once, so it must not exist before
        // launch.
        require(!Files.exists(ready))
        val script = checkNotNull(javaClass.getResourceAsStream("/apply-windows-update.ps1")).use { source ->
            source.readAllBytes()
        }
        // The UTF-8 BOM makes Windows PowerShell read the script as UTF-8. CREATE_NEW makes the
        // write fail if a helper file is already there.
        Files.write(
            helper,
            byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + script,
            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
        )
        var process: Process? = null
        try {
            process = ProcessBuilder(
                powershell.toString(),
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-WindowStyle",
                "Hidden",
                "-File",
                helper.toString(),
                "-ParentProcessId",
                parentProcessId.toString(),
                "-InstallerPath",
                installer.toAbsolutePath().toString(),
                "-AppExecutable",
                application.toAbsolutePath().toString(),
                "-ExpectedVersion",
                release.version,
                "-ExpectedSha256",
                release.sha256,
                "-ExpectedBytes",
                release.byteLength.toString(),
            ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // Polls every 40 ms for at most 12 seconds, which is about 300 checks.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12)
            while (!Files.exists(ready) && process.isAlive && System.nanoTime() < deadline) {
                Thread.sleep(40)
            }
            // A script that wrote the marker and then exited also fails here.
            check(Files.exists(ready) && process.isAlive) { "更新処理を開始できません。" }
            return process
        } catch (error: Exception) {
            process?.let { started ->
                started.destroy()
                // The process is first asked to stop, then killed forcibly if it is still alive
                // after two seconds.
                if (!started.waitFor(2, TimeUnit.SECONDS)) started.destroyForcibly()
            }
            Files.deleteIfExists(ready)
            Files.deleteIfExists(helper)
            throw error
        }
    }
}
