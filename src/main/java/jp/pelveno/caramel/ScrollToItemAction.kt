/*
 * Suspends to jump the lazy list to the index next without animation, so it must be called from a
 * coroutine.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollToItemAction(private val listState: LazyListState, private val next: Int) {
    suspend operator fun invoke() {
        listState.scrollToItem(next)
    }
}
