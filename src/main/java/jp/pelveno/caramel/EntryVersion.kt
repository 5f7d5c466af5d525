package jp.pelveno.caramel

/** One version of a file entry, identified by [fileId] and [version]. */
data class EntryVersion(
  val fileId: String,
  val path: List<String>,
  val kind: String,
  val version: String,
  val size: Long = 0L,
  val contentHash: String? = null
)
