/*
 * Turns a per-item content-type function into a lookup by index over a fixed list.
 */
package jp.pelveno.caramel

class ItemContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
