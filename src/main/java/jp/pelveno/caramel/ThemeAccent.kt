/*
 * Defines three fixed accent choices, each with a display label plus an accent colour and a wash
 * colour for light themes and for dark themes.
 */
package jp.pelveno.caramel

import androidx.compose.ui.graphics.Color

/**
 * Fixed caramel accent palette.
 */
enum class ThemeAccent(
    val label: String,
    val light: Color,
    val lightWash: Color,
    val dark: Color,
    val darkWash: Color,
) {
    CARAMEL("キャラメル", Color(0xFFA66425), Color(0xFFF7EEDF), Color(0xFFF0AF68), Color(0xFF433322)),
    HONEY("ハニー", Color(0xFF866000), Color(0xFFF8F0D6), Color(0xFFEBC96F), Color(0xFF40391F)),
    COCOA("ココア", Color(0xFF765038), Color(0xFFF3EBE5), Color(0xFFE5B493), Color(0xFF3E302A)),
}
