/*
 * Does the same index lookup for content types, which may be null.
 */
package jp.pelveno.caramel

internal class UploadQueueItemTypeWrapper(
    val function: (UploadProgress) -> Any?,
    val data: List<UploadProgress>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = function(data[index])
}
