/*
 * Turns a per-row key function into an index-based one by looking up data[index].
 */
package jp.pelveno.caramel

internal class UploadQueueItemKeyWrapper(
    val function: (UploadProgress) -> Any,
    val data: List<UploadProgress>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = function(data[index])
}
