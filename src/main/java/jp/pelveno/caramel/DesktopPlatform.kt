/*
 * Picks per-OS file locations from os.name, environment variables and the home directory, all
 * taken as parameters with system defaults so callers can pass fixed values. isWindows and isMac
 * choose the branch, and any other OS gets a Linux-style layout or null. On macOS,
 * downloadStagingDirectory and resolveConfigPath build on desktopDataDirectory, while their
 * Windows branches build their own paths under LOCALAPPDATA.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import java.nio.file.Path

fun isWindows(osName: String = System.getProperty("os.name")): Boolean =
    osName.startsWith("Windows", ignoreCase = true)

fun isMac(osName: String = System.getProperty("os.name")): Boolean =
    osName.startsWith("Mac", ignoreCase = true)

/**
 * desktop 用のデータ格納先ディレクトリ。
 *
 * @param osName `os.name` の値。
 * @param environment 環境変数マップ。
 * @param home ホームディレクトリパス。
 */
fun desktopDataDirectory(
    osName: String = System.getProperty("os.name"),
    environment: Map<String, String> = System.getenv(),
    home: String = System.getProperty("user.home"),
): Path = when {
    // A missing or blank LOCALAPPDATA falls back to the home directory, giving home\Caramel.
    isWindows(osName) -> Path.of(
        environment["LOCALAPPDATA"]?.takeIf(String::isNotBlank) ?: home,
        "Caramel",
    )

    isMac(osName) -> Path.of(home, "Library", "Application Support", "Caramel")
    else -> Path.of(home, ".local", "share", "Caramel")
}.toAbsolutePath().normalize()

/** ダウンロードしたファイルのステージング先。Windows と macOS 以外では null。 */
fun downloadStagingDirectory(
    osName: String = System.getProperty("os.name"),
    environment: Map<String, String> = System.getenv(),
    home: String = System.getProperty("user.home"),
): Path? = when {
    // Unlike the data directory, a missing or blank LOCALAPPDATA yields null here instead of
    // falling back to home.
    isWindows(osName) -> environment["LOCALAPPDATA"]
        ?.takeIf(String::isNotBlank)
        ?.let { Path.of(it, "CaramelDev", "downloads").toAbsolutePath().normalize() }

    isMac(osName) -> desktopDataDirectory(osName, environment, home).resolve("downloads")
    else -> null
}

/**
 * 接続 Bootstrap ファイルの位置を解決する。
 *
 * 優先順: `--config <path>` 引数 > `CARAMEL_CONFIG` 環境変数 > 各プラットフォームの
 * ユーザーローカル配置（`%LOCALAPPDATA%\CaramelDev\cloud\connection.json` /
 * `~/Library/Application Support/Caramel/cloud/connection.json`）。
 * ユーザーローカル配置に実ファイルがなければ、リソースディレクトリの `cloud/connection.json` が存在する場合にそれを使う。
 */
fun resolveConfigPath(
    args: Array<String>,
    environment: Map<String, String>,
    osName: String,
    home: String = System.getProperty("user.home"),
    resources: String? = System.getProperty("compose.application.resources.dir"),
): Path? {
    // An explicit --config wins even when its value is unusable: with args [--config, --debug]
    // this returns null without consulting CARAMEL_CONFIG.
    val explicitIndex = args.indexOf("--config")
    if (explicitIndex >= 0) {
        return args.getOrNull(explicitIndex + 1)
            ?.takeIf(String::isNotBlank)
            ?.takeIf { !it.startsWith("--") }
            ?.let(Path::of)
    }

    environment["CARAMEL_CONFIG"]?.takeIf(String::isNotBlank)?.let { return Path.of(it) }

    val platformLocal = when {
        isWindows(osName) -> environment["LOCALAPPDATA"]
            ?.takeIf(String::isNotBlank)
            ?.let { Path.of(it, "CaramelDev", "cloud", "connection.json") }

        isMac(osName) -> desktopDataDirectory(osName, environment, home)
            .resolve("cloud/connection.json")

        else -> null
    }
    // Only an existing regular file is accepted here; otherwise the bundled copy is tried.
    if (platformLocal != null && Files.isRegularFile(platformLocal)) return platformLocal

    if (resources != null) {
        val bundled = Path.of(resources, "cloud", "connection.json")
        if (Files.isRegularFile(bundled)) return bundled
    }
    // Reached when neither file exists, so the path may not exist, or is null off Windows and
    // macOS or without LOCALAPPDATA.
    return platformLocal
}
