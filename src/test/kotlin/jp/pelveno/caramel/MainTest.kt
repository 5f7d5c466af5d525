package jp.pelveno.caramel

import java.util.concurrent.CompletableFuture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MainTest {
    private fun folder(id: String, parent: String?, vararg path: String) =
        FileEntry(id, parent, path.toList(), "folder", 0, "", "e", "inode/directory", emptyList())

    private fun page(folder: FileEntry) = Listing(1, "r", AccessContext("u", "c", "s", "1", "1"), folder, emptyList(), "snap", null)

    @Test
    fun `a failed adopted load falls back only for recoverable codes and is otherwise rethrown unwrapped`() {
        val fresh = page(folder("root", null))
        val busy = CompletableFuture<Listing>().apply { completeExceptionally(ApiError("try_later")) }
        assertSame(fresh, resolveListing(busy) { fresh })
        val denied = CompletableFuture<Listing>().apply { completeExceptionally(ApiError("access_denied")) }
        assertEquals("access_denied", assertThrows<ApiError> { resolveListing(denied) { fresh } }.code)
    }

    @Test
    fun `an ancestor is reached by climbing parents from the nearest known folder`() {
        val current = folder("c", "b", "a", "b", "c")
        val loads = mutableListOf<String>()
        val listing = loadAncestorListing(current, listOf(folder("root", null), folder("a", "root", "a")), 2) { id, path ->
            loads += id
            page(folder(id, "a", *path.toTypedArray()))
        }
        assertEquals(listOf("b"), loads)
        assertEquals(listOf("a", "b"), listing.folder.path)
        assertThrows<ContractError> { loadAncestorListing(folder("c", null, "a", "b", "c"), emptyList(), 1) { _, _ -> error("no load") } }
    }
}
