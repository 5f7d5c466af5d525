package jp.pelveno.caramel

/**
 * Key selector that returns null for every item, including null items.
 */
object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
