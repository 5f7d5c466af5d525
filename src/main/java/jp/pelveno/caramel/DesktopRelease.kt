/*
 * Serializable record of one desktop release file, giving its target app, platform and
 * architecture, version, byte size and SHA-256 digest.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable
data class DesktopRelease(
    val schemaVersion: Int,
    val appId: String,
    val platform: String,
    val arch: String,
    val version: String,
    val file: String,
    val byteLength: Long,
    val sha256: String,
)
