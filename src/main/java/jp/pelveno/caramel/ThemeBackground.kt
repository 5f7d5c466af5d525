/*
 * Gives any composable the palette paper fill with a themed image drawn over it, choosing the
 * light or dark image from the current Material colours.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.background
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

/**
 * Fills with the palette paper colour and paints the themed background image;
 * [quiet] lowers the image opacity.
 */
@Composable
fun Modifier.caramelBackground(quiet: Boolean = true): Modifier {
    val palette = LocalCaramelPalette.current
    val painter = painterResource(
        if (MaterialTheme.colors.isLight) {
            "caramel-background-light.png"
        } else {
            "caramel-background-dark.png"
        }
    )
    // The background comes before paint so the paper colour sits underneath; Crop without
    // intrinsic sizing makes the image cover the whole area, keeping its bottom-right corner.
    return this
        .background(palette.paper)
        .paint(
            painter = painter,
            alignment = Alignment.BottomEnd,
            contentScale = ContentScale.Crop,
            alpha = if (quiet) 0.16f else 0.72f,
            sizeToIntrinsics = false,
        )
}
