/*
 * Caches Listing pages in memory, keyed by access context, folder id and path, and evicts the
 * least recently used page whenever the count or byte limit is exceeded. put measures each page by
 * its JSON encoding, get drops stale or mismatched pages as it finds them, and folder searches the
 * fresh pages, newest first.
 */
package jp.pelveno.caramel

import kotlinx.serialization.encodeToString

/**
 * A small, access-scoped cache for recently visited listings.  Entries expire
 * after five minutes and live only in memory.
 */
class ListingCache(
    private val clock: () -> Long = System::nanoTime,
    private val maxFolders: Int = 32,
    private val maxBytes: Int = 8 * 1024 * 1024,
    private val ttlNanos: Long = 300_000_000_000L,
) {
    private data class Key(val context: AccessContext, val folderId: String?, val path: List<String>)
    private data class Saved(val page: Listing, val createdAt: Long, val bytes: Int)

    /**
     * The true flag gives access order, so each get moves its entry to the end and the first key
     * is always the least recently used.
     */
    private val items = LinkedHashMap<Key, Saved>(32, 0.75f, true)
    private var usedBytes = 0

    /**
     * An empty path ignores folderId, so each context keeps a single root entry whatever id it was
     * stored under.
     */
    private fun key(context: AccessContext, folderId: String?, path: List<String>) =
        Key(context, if (path.isEmpty()) null else folderId, path)

    fun get(context: AccessContext, folderId: String?, path: List<String>): Listing? =
        key(context, folderId, path).let { k ->
            val saved = items[k] ?: return null
            // The key may hold a null id, so a root page cached under a different id is caught
            // here and evicted.
            if (clock() - saved.createdAt >= ttlNanos || folderId != null && saved.page.folder.fileId != folderId) {
                remove(k); return null
            }
            saved.page
        }

    fun put(page: Listing) {
        val k = key(page.context, page.folder.fileId, page.folder.path)
        remove(k)
        // The cost is the byte length of the page's UTF-8 JSON text.
        val bytes = wireJson.encodeToString(page).toByteArray().size
        // An oversized page is dropped after any older copy has already been removed.
        if (bytes > maxBytes) return
        items[k] = Saved(page, clock(), bytes)
        usedBytes += bytes
        // With maxFolders 32, the 33rd distinct page evicts the least recently read one.
        while (items.size > maxFolders || usedBytes > maxBytes) remove(items.keys.first())
    }

    fun discard(context: AccessContext, folderId: String?, path: List<String>) = remove(key(context, folderId, path))

    /** Cached (fresh) folder metadata for the given path. */
    fun folder(context: AccessContext, path: List<String>): FileEntry? = items.values
        .filter { it.page.context == context && clock() - it.createdAt < ttlNanos }
        .sortedByDescending { it.createdAt }
        .asSequence()
        .flatMap { sequenceOf(it.page.folder) + it.page.entries.asSequence() }
        .firstOrNull { it.isFolder && it.path == path }

    fun clear() { items.clear(); usedBytes = 0 }

    /**
     * A missing key subtracts 0.
     */
    private fun remove(k: Key) { usedBytes -= items.remove(k)?.bytes ?: 0 }
}
