/*
 * Turns a per-item key function into a key lookup by index; an index outside the list throws.
 */
package jp.pelveno.caramel

class ItemKeyAt(
    val key: (Any?) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
