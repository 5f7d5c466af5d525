package jp.pelveno.caramel

import kotlinx.serialization.json.Json

private const val UPDATE_BASE = "https://updates.example/caramel/updates/win32/x64/"
private const val MAX_MANIFEST_BYTES = 65_536
private const val MAX_INSTALLER_BYTES = 1L shl 30
/**
 * Each part is 0 or has no leading zero and at most six digits, so String.toInt in
 * newerDesktopVersion cannot overflow.
 */
internal val versionPattern = Regex("""(0|[1-9][0-9]{0,5})\.(0|[1-9][0-9]{0,5})\.(0|[1-9][0-9]{0,5})""")
private val hashPattern = Regex("[a-f0-9]{64}")

/**
 * Unknown manifest keys fail decoding instead of being dropped.
 */
private val updateJson = Json { ignoreUnknownKeys = false }

fun newerDesktopVersion(candidate: String, current: String): Boolean {
    require(versionPattern.matches(candidate) && versionPattern.matches(current))
    val a = candidate.split('.').map(String::toInt); val b = current.split('.').map(String::toInt)
    // The first differing part decides; identical versions, e.g. 1.2.3 against 1.2.3, are not
    // newer.
    val index = (0..2).firstOrNull { a[it] != b[it] } ?: return false
    return a[index] > b[index]
}

fun parseDesktopRelease(body: String): DesktopRelease =
    updateJson.decodeFromString<DesktopRelease>(body).also { release ->
        val valid = release.schemaVersion == 1 && release.appId == "Caramel" &&
            release.platform == "win32" && release.arch == "x64" &&
            versionPattern.matches(release.version) &&
            release.file == "Caramel-${release.version}.exe" &&
            release.byteLength in 1..MAX_INSTALLER_BYTES &&
            hashPattern.matches(release.sha256)
        // Any field mismatch rejects the whole manifest.
        require(valid) { "このアプリ用の更新情報ではありません。" }
    }
