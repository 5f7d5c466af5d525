/*
 * Checks for, downloads and hands off a newer Windows x64 installer for Caramel. `start` first
 * checks the OS, the packaged version and the local data path, then claims a single-run flag and
 * starts a background thread. That thread calls `check` to fetch and validate the manifest, asks
 * the user, then calls `download` to stream the installer into a fresh random directory while
 * hashing it. It runs `verifyDownloaded` again just before launching. Dialogs go through `ui`,
 * which runs blocks on the event dispatch thread and waits for their result.
 */
package jp.pelveno.caramel

import java.awt.BorderLayout
import java.awt.Frame
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.BorderFactory
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SwingUtilities
import kotlin.io.use
import kotlinx.serialization.json.Json

private const val UPDATE_BASE = "https://updates.example/caramel/updates/win32/x64/"
/**
 * Manifest cap in bytes; check reads one byte past it so an oversize body is detected rather than
 * silently truncated.
 */
private const val MAX_MANIFEST_BYTES = 65_536
/**
 * Installer size ceiling: 1 shl 30 = 1,073,741,824 bytes.
 */
private const val MAX_INSTALLER_BYTES = 1L shl 30
/**
 * Each part is 0 or up to six digits with no leading zero, so "1.02.3" is rejected and toInt
 * cannot overflow.
 */
internal val versionPattern = Regex("""(0|[1-9][0-9]{0,5})\.(0|[1-9][0-9]{0,5})\.(0|[1-9][0-9]{0,5})""")
/**
 * Lowercase hex only, matching the "%02x" formatting used when digests are compared.
 */
private val hashPattern = Regex("[a-f0-9]{64}")

/**
 * Unknown keys make decoding throw instead of being dropped.
 */
private val updateJson = Json { ignoreUnknownKeys = false }

/**
 * Compares major, minor and patch in order, and the first differing part decides. For example,
 * 1.10.0 against 1.9.7 stops at index 1 and returns true because 10 > 9. Equal versions yield no
 * index and return false. A malformed string on either side throws IllegalArgumentException.
 */
fun newerDesktopVersion(candidate: String, current: String): Boolean {
    require(versionPattern.matches(candidate) && versionPattern.matches(current))
    val a = candidate.split('.').map(String::toInt); val b = current.split('.').map(String::toInt)
    val index = (0..2).firstOrNull { a[it] != b[it] } ?: return false
    return a[index] > b[index]
}

/**
 * Rejects a manifest unless every field fits this app: schema 1, win32/x64, a length of 1 up to
 * the cap, a 64-char hash, and a file name built from the version. For example, version 2.3.4
 * requires "Caramel-2.3.4.exe". Because the version is pattern-checked, the file name holds no
 * path separators when it is resolved against base.
 */
fun parseDesktopRelease(body: String): DesktopRelease =
    updateJson.decodeFromString<DesktopRelease>(body).also { release ->
        val valid = release.schemaVersion == 1 && release.appId == "Caramel" &&
            release.platform == "win32" && release.arch == "x64" &&
            versionPattern.matches(release.version) &&
            release.file == "Caramel-${release.version}.exe" &&
            release.byteLength in 1..MAX_INSTALLER_BYTES &&
            hashPattern.matches(release.sha256)
        require(valid) { "このアプリ用の更新情報ではありません。" }
    }

/**
 * Redirects are never followed, so every request stays on the resolved base URI.
 */
class DesktopUpdates(
    private val client: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(10))
        .build(),
    private val base: URI = URI.create(UPDATE_BASE),
) {
    /**
     * True while a check or download thread is alive; it prevents overlapping runs.
     */
    private val running = AtomicBoolean(false)
    init {
        // Only the official update host or a local test server is accepted.
        require(base == URI.create(UPDATE_BASE) ||
            (base.scheme == "http" && base.host == "127.0.0.1" && base.port > 0 && base.path.endsWith('/')))
    }
    /**
     * The name is resolved relative to base, which is why a test base must end in '/'. The
     * manifest gets a 15-second timeout and the installer 15 minutes.
     */
    private fun request(name: String): HttpRequest =
        HttpRequest.newBuilder(base.resolve(name))
            .timeout(if (name == "latest.json") Duration.ofSeconds(15) else Duration.ofMinutes(15))
            .header("Cache-Control", "no-cache").GET().build()

    /** Returns the newer release, or null when none is newer or the current version is malformed; throws when fetching or parsing fails. */
    fun check(currentVersion: String): DesktopRelease? {
        // A malformed current version returns null before any network call.
        if (!versionPattern.matches(currentVersion)) return null
        val response = client.send(request("latest.json"), HttpResponse.BodyHandlers.ofInputStream())
        if (response.statusCode() != 200) {
            // Closes the unread stream so the connection is released before throwing.
            response.body().close()
            throw IllegalStateException("更新情報を取得できません（HTTP ${response.statusCode()}）。")
        }
        // Reading at most cap+1 bytes means that receiving exactly 65,537 bytes signals an
        // oversize body, and the next require fails.
        val json = response.body().use { it.readNBytes(MAX_MANIFEST_BYTES + 1) }
        require(json.size <= MAX_MANIFEST_BYTES)
        val release = parseDesktopRelease(verifyUniqueJsonKeys(decodeUtf8Strict(json)))
        return release.takeIf { newerDesktopVersion(it.version, currentVersion) }
    }

    fun download(release: DesktopRelease, localData: Path): Path {
        // A new UUID directory per call keeps downloads apart; CREATE_NEW below still fails if the
        // file already exists.
        val directory = localData.resolve("CaramelDev").resolve("updates").resolve(UUID.randomUUID().toString())
        Files.createDirectories(directory)
        val target = directory.resolve(release.file)
        try {
            val response = client.send(request(release.file), HttpResponse.BodyHandlers.ofInputStream())
            if (response.statusCode() != 200) {
                response.body().close()
                throw IllegalStateException("更新ファイルを取得できません（HTTP ${response.statusCode()}）。")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            response.body().use { input -> Files.newOutputStream(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { output ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    // Stops as soon as the server sends more than the declared length, before the
                    // excess is written.
                    require(total <= release.byteLength) { "更新ファイルの長さが一致しません。" }
                    digest.update(buffer, 0, count); output.write(buffer, 0, count)
                }
            } }
            // Each digest byte becomes two lowercase hex digits, giving 64 characters to compare
            // with sha256.
            require(total == release.byteLength &&
                digest.digest().joinToString("") { "%02x".format(it) } == release.sha256) { "更新ファイルの照合に失敗しました。" }
            return target
        } catch (error: Exception) {
            // Any failure removes the partial file and its directory, then rethrows so start can
            // report it.
            Files.deleteIfExists(target); Files.deleteIfExists(directory); throw error
        }
    }

    /**
     * Re-hashes the file on disk with the same length and digest rules as download, throwing
     * IllegalArgumentException on a mismatch.
     */
    fun verifyDownloaded(path: Path, release: DesktopRelease) {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(65_536)
            while (true) { val count = input.read(buffer); if (count < 0) break
                total += count; require(total <= release.byteLength); digest.update(buffer, 0, count) }
        }
        require(total == release.byteLength && digest.digest().joinToString("") { "%02x".format(it) } == release.sha256)
    }

    /**
     * Runs the block directly on the event dispatch thread. Otherwise it queues the block there
     * and blocks the caller until it finishes; a failure surfaces from FutureTask.get as
     * ExecutionException.
     */
    private fun <T> ui(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        val task = FutureTask<T> { block() }
        SwingUtilities.invokeLater(task)
        return task.get()
    }
    private fun message(window: Frame, text: String) { ui { JOptionPane.showMessageDialog(window, text, "Caramelの更新", JOptionPane.INFORMATION_MESSAGE) } }
    /**
     * Non-modal so the worker keeps running; closing is disabled, so only dispose removes it.
     */
    private fun progress(window: Frame, text: String): JDialog = ui {
        JDialog(window, "Caramelの更新", false).apply {
            defaultCloseOperation = JDialog.DO_NOTHING_ON_CLOSE
            contentPane = JPanel(BorderLayout(12, 12)).apply {
                border = BorderFactory.createEmptyBorder(20, 24, 20, 24)
                add(JLabel(text), BorderLayout.CENTER)
                add(JProgressBar().apply { isIndeterminate = true }, BorderLayout.SOUTH)
            }
            pack(); setLocationRelativeTo(window); isVisible = true
        }
    }
    fun start(window: Frame, onInstallStarted: () -> Unit = {}, manual: Boolean = false) {
        val version = System.getProperty("jpackage.app-version")
        val localData = System.getenv("LOCALAPPDATA")?.let(Path::of)
        // Without Windows, a valid packaged version and LOCALAPPDATA, updating is skipped, and
        // only manual runs tell the user.
        if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true) || version == null ||
            !versionPattern.matches(version) || localData == null)
        {
            if (manual) message(window, "更新確認はWindowsのインストール版で利用できます。")
            return
        }
        // Atomically claims the run, so a second call while one is active returns at once.
        if (!running.compareAndSet(false, true)) {
            if (manual) message(window, "更新の確認またはダウンロードを実行中です。")
            return
        }
        // A daemon thread, so a pending check does not keep the JVM alive.
        Thread({
            var installer: Path? = null
            var progressDialog: JDialog? = null
            // Once set, failures get the update-failure message and are shown even for automatic
            // checks.
            var confirmed = false
            var launchedInstaller = false
            try {
                if (manual) progressDialog = progress(window, "更新情報を確認しています…")
                val release = check(version)
                ui { progressDialog?.dispose() }; progressDialog = null
                if (release == null) {
                    if (manual) message(window, "Caramel $version は最新のバージョンです。")
                    return@Thread
                }
                val choice = ui { JOptionPane.showConfirmDialog(window,
                    "Caramel ${release.version}があります。ダウンロードして更新しますか？",
                    "Caramelの更新", JOptionPane.YES_NO_OPTION) }
                if (choice != JOptionPane.YES_OPTION) return@Thread
                confirmed = true
                progressDialog = progress(window, "Caramel ${release.version}をダウンロードしています…")
                installer = download(release, localData)
                ui { progressDialog?.dispose() }; progressDialog = null
                val launch = ui { JOptionPane.showConfirmDialog(window,
                    "更新ファイルを確認しました。保存中の作業を終えてください。Caramelを終了して更新し、完了後に自動で開き直します。",
                    "Caramelの更新", JOptionPane.OK_CANCEL_OPTION) }
                if (launch != JOptionPane.OK_OPTION) return@Thread
                // Checked again because the file sat on disk while the confirmation dialog was
                // open.
                verifyDownloaded(installer!!, release)
                // The running process's executable path is passed to the launcher; if it is
                // unavailable, orElseThrow lands in the catch.
                val executable = Path.of(ProcessHandle.current().info().command().orElseThrow())
                WindowsUpdateInstaller().launch(installer!!, release, executable)
                launchedInstaller = true
                // The callback is queued on the event dispatch thread after the launch.
                SwingUtilities.invokeLater { onInstallStarted() }
            } catch (error: Exception) {
                ui { progressDialog?.dispose() }; progressDialog = null
                if (manual || confirmed) message(window, if (confirmed)
                    "更新を完了できませんでした。接続と空き容量を確認し、設定からもう一度更新を確認してください。"
                    else "更新情報を取得できませんでした。接続を確認して、もう一度お試しください。")
            } finally {
                ui { progressDialog?.dispose() }
                // After a launch, the file and the running flag are left as they are, so no
                // further start can proceed in this process.
                if (!launchedInstaller) {
                    installer?.let {
                        try { Files.deleteIfExists(it); Files.deleteIfExists(it.parent) } catch (_: Exception) {}
                    }
                    running.set(false)
                }
            }
        }, "caramel-update-check").apply { isDaemon = true; start() }
    }
}
