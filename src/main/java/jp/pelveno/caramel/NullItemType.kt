package jp.pelveno.caramel

/**
 * Content type selector that returns null for every item, including null items.
 */
object NullItemType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
