/*
 * Adds favorite-folder rows to a lazy list, wiring each row's buttons to controller actions built
 * for that favorite and gating them on the screen state's busy flags.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// One sidebar row per favorite folder: open button, remove button, divider below.
internal fun LazyListScope.DriveSidebarFavoriteItems(
    items: List<FavoriteFolder>,
    palette: CaramelPalette,
    controller: DesktopController,
    state: ScreenState,
) {
    items(items) { favorite ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled while either authBusy or favoritesBusy is set; weight(1f) gives this button
            // the width left over by the remove button.
            TextButton(
                onClick = OpenFavoriteAction(controller, favorite),
                modifier = Modifier.weight(1f),
                enabled = !state.authBusy && !state.favoritesBusy,
            ) {
                FavoriteLabel(favorite)
            }
            // Depends only on favoritesBusy, so removal stays possible while auth work runs.
            TextButton(
                onClick = RemoveFavoriteAction(controller, favorite),
                enabled = !state.favoritesBusy,
            ) {
                Text("×")
            }
        }
        Divider(color = palette.line)
    }
}
