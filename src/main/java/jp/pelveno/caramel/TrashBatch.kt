/*
 * Pages through the trash listing and runs restore or delete over a chosen set of entries,
 * reporting progress through callbacks. Loading requires every page to share the first page's
 * snapshot and total, forbids repeated cursors and ids, and requires the final count to equal the
 * total, throwing ContractError otherwise. The batch re-reads the trash before acting, operates
 * only on entries still present and operable, and emits a copy of the full result list as entries
 * finish. check runs before each remote step, and stop is polled before each change.
 */
package jp.pelveno.caramel

fun loadAllTrash(
    load: (String?) -> TrashPage,
    check: () -> Unit,
    loaded: (Int, Int) -> Unit = { _, _ -> }
): Pair<TrashPage, List<TrashEntry>> {
    check()
    var page = load(null)
    val snapshot = page.snapshot
    val total = page.total
    val items = page.items.toMutableList()
    val ids = items.map { it.id }.toMutableSet()
    val cursors = mutableSetOf<String>()
    loaded(items.size, total)
    while (page.next != null) {
        check()
        val cursor = page.next!!
        // A cursor seen before would loop forever, so it breaks the contract.
        if (!cursors.add(cursor)) throw ContractError()
        page = load(cursor)
        if (page.snapshot != snapshot || page.total != total || page.items.any { !ids.add(it.id) }) {
            throw ContractError()
        }
        items += page.items
        if (items.size > total) throw ContractError()
        loaded(items.size, total)
    }
    // E.g. a total of 5 with pages of 2, 2 and 0 items ends with 4 items and throws.
    if (items.size != total) throw ContractError()
    return page to items
}

fun runTrashBatch(
    selected: List<TrashEntry>,
    action: String,
    fresh: () -> List<TrashEntry>,
    change: (TrashEntry, String) -> Unit,
    check: () -> Unit,
    stop: () -> Boolean,
    emit: (List<TrashResult>) -> Unit
): List<TrashResult> {
    require(action in setOf("restore", "delete"))
    // Results start as built by TrashResult(entry) and are emitted once before any change.
    val results = selected.map { TrashResult(it) }.toMutableList()
    emit(results.toList())
    check()
    var current = fresh().associateBy { it.id }
    selected.forEachIndexed { index, original ->
        check()
        if (stop()) return results
        try {
            var entry = current[original.id]?.takeIf { it.canOperate } ?: throw TrashSelectionChanged()
            try {
                change(entry, action)
            } catch (error: Exception) {
                // The trash changed underneath us: refresh once and retry the same entry
                if (trashErrorCode(error) != "trash_changed") throw error
                check()
                current = fresh().associateBy { it.id }
                entry = current[original.id]?.takeIf { it.canOperate } ?: throw TrashSelectionChanged()
                check()
                if (stop()) return results
                change(entry, action)
            }
            results[index] = TrashResult(original, TrashResultStatus.COMPLETE)
        } catch (error: Exception) {
            if (error is InterruptedException) throw error
            val code = trashErrorCode(error)
            // Listed codes and a changed selection count as a definite failure, and any other
            // error is recorded as UNKNOWN.
            val certain = error is TrashSelectionChanged || code in setOf(
                "trash_changed", "restore_conflict", "access_denied", "scope_changed",
                "auth_required", "invalid_input"
            )
            results[index] = TrashResult(
                original,
                if (certain) TrashResultStatus.FAILED else TrashResultStatus.UNKNOWN,
                if (error is TrashSelectionChanged) "項目が移動・変更されているため操作しませんでした。"
                else resourceError(error)
            )
            emit(results.toList())
            // An uncertain outcome or a lost permission ends the batch
            if (!certain) return results
            // Other definite failures, such as restore_conflict, let the batch continue with the
            // next entry.
            if (code in setOf("access_denied", "scope_changed", "auth_required")) return results
        }
        emit(results.toList())
    }
    return results
}

/**
 * Exceptions that are not ApiError yield null, which matches none of the codes checked above.
 */
fun trashErrorCode(error: Exception) = (error as? ApiError)?.code

private class TrashSelectionChanged : Exception()
