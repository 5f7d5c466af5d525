/*
 * Builds the color set from a dark flag and an accent, and exposes it to Compose through a
 * composition local.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import java.util.prefs.Preferences

data class CaramelPalette(
    val paper: Color,
    val canvas: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val caramel: Color,
    val paleCaramel: Color,
    val paleBlue: Color,
)

/** The light or dark palette around the chosen accent. */
fun caramelPalette(dark: Boolean, accent: ThemeAccent): CaramelPalette =
    if (dark) {
        /**
         * Dark mode takes the accent's dark tone and dark wash; the other six colors stay fixed.
         */
        CaramelPalette(Color(0xFF1E1B18), Color(0xFF272320), Color(0xFFF1EBE4), Color(0xFFB1A79D), Color(0xFF3E3833), accent.dark, accent.darkWash, Color(0xFF243140))
    } else {
        // Light mode swaps in the accent's light tone and light wash instead.
        CaramelPalette(Color(0xFFFFFCF7), Color(0xFFF6F1EA), Color(0xFF2B2520), Color(0xFF6F665D), Color(0xFFE4DBD1), accent.light, accent.lightWash, Color(0xFFE7EFF9))
    }

/**
 * Without a provider, readers get the light caramel palette; being static, any new value
 * recomposes the provider's whole content.
 */
val LocalCaramelPalette = staticCompositionLocalOf { caramelPalette(false, ThemeAccent.CARAMEL) }

/** Appearance choices kept between runs: theme, accent and the sidebar width. */
val appearancePrefs: Preferences = Preferences.userRoot().node("jp/pelveno/caramel/appearance")
