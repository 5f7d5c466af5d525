@file:JvmName("DesktopRuntimeKt")

package jp.pelveno.caramel

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to null, so reading it outside a providing composition yields no runtime.
 */
internal val LocalDesktopRuntime = staticCompositionLocalOf<DesktopRuntime?> { null }
