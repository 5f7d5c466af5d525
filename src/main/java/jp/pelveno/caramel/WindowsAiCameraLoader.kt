/*
 * Returns the camera names from windowsAiCameras unchanged, exposing them under this internal
 * name.
 */
package jp.pelveno.caramel

internal fun loadWindowsAiCameras(): List<String> = windowsAiCameras()
