/*
 * Derives the next selection from the display order, the previous selection and a clicked id; kept
 * previous ids are trimmed to those still in order.
 */
package jp.pelveno.caramel

/** 選択中のIDと、範囲選択の基準点。 */
data class FileSelection(
    val ids: Set<String> = emptySet(),
    val anchor: String? = null,
)

/** 並び順を踏まえ、通常選択・切り替え選択・範囲選択を同じ手順で処理する。 */
fun selectFile(
    order: List<String>,
    previous: FileSelection,
    id: String,
    toggle: Boolean = false,
    extend: Boolean = false,
): FileSelection {
    if (id !in order) return previous
    if (extend) {
        // A stale or missing anchor falls back to the clicked id; e.g. anchor c, click a in
        // [a,b,c] selects a..c.
        val anchor = previous.anchor?.takeIf { it in order } ?: id
        val start = order.indexOf(anchor)
        val end = order.indexOf(id)
        val range = order.subList(minOf(start, end), maxOf(start, end) + 1).toSet()
        return FileSelection(
            ids = if (toggle) previous.ids.intersect(order.toSet()) + range else range,
            anchor = anchor,
        )
    }
    if (toggle) {
        val next = previous.ids.intersect(order.toSet()).toMutableSet()
        // add returns false when the id is already selected, so the click removes it.
        if (!next.add(id)) next.remove(id)
        return FileSelection(next, id)
    }
    return FileSelection(setOf(id), id)
}

fun selectAllFiles(order: List<String>): FileSelection =
    FileSelection(order.toSet(), order.firstOrNull())
