package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

class FavoriteLabel(
    val favorite: FavoriteFolder,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Shows only the last path element, and an empty path gives an empty label instead of
        // failing.
        val name = favorite.path.lastOrNull().orEmpty()
        // A single line is kept with an ellipsis so long folder names do not widen the row.
        Text(
            name,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** お気に入りフォルダーのサイドバー表示。 */
@Composable
internal fun RowScope.FavoriteSidebarItem(favorite: FavoriteFolder) = FavoriteLabel(favorite).invoke(this)
