/*
 * Shows a favorite folder's last path element as one line that fills the available width and is
 * cut with an ellipsis when too long.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun FavoriteLabel(
    favorite: FavoriteFolder,
) {
    // An empty path gives an empty label instead of throwing.
    val name = favorite.path.lastOrNull().orEmpty()
    Text(
        name,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = Modifier.fillMaxWidth(),
    )
}
