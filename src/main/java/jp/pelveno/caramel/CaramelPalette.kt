package jp.pelveno.caramel

import androidx.compose.ui.graphics.Color

/**
 * Plain color set; equality compares every field, so palettes match only if all eight colors
 * match.
 */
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
