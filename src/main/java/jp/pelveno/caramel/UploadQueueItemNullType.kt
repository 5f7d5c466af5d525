package jp.pelveno.caramel

// Content type for every queue row: none.
object UploadQueueItemNullType : (Any?) -> Void? {
    /**
     * Returning null gives every row the same content type, so rows are never split by type.
     */
    override fun invoke(item: Any?) = null
}
