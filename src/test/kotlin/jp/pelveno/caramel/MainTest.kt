/*
 * Unit tests for top-level startup and navigation functions. They cover resolveListing's fallback
 * when an adopted listing load fails and loadAncestorListing's climb through parent folders. They
 * also cover resolveConfigPath's precedence between the command line and the environment, and
 * DesktopInstance's single-instance lock. The helpers build minimal folders and one-page listings
 * with fixed context values.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MainTest {
    /**
     * A folder entry with the given id, parent and path segments, size 0 and no capabilities.
     */
    private fun folder(id: String, parent: String?, vararg path: String) =
        FileEntry(id, parent, path.toList(), "folder", 0, "", "e", "inode/directory", emptyList())

    private fun page(folder: FileEntry) = Listing(1, "r", AccessContext("u", "c", "s", "1", "1"), folder, emptyList(), "snap", null)

    @Test
    fun `a failed adopted load falls back only for recoverable codes and is otherwise rethrown unwrapped`() {
        val fresh = page(folder("root", null))
        // Already failed with try_later, so resolveListing returns the fallback loader's listing
        // itself.
        val busy = CompletableFuture<Listing>().apply { completeExceptionally(ApiError("try_later")) }
        assertSame(fresh, resolveListing(busy) { fresh })
        val denied = CompletableFuture<Listing>().apply { completeExceptionally(ApiError("access_denied")) }
        // access_denied is not recovered: the ApiError comes out directly, not wrapped in the
        // future's exception.
        assertEquals("access_denied", assertThrows<ApiError> { resolveListing(denied) { fresh } }.code)
    }

    @Test
    fun `an ancestor is reached by climbing parents from the nearest known folder`() {
        val current = folder("c", "b", "a", "b", "c")
        val loads = mutableListOf<String>()
        // The known folders reach a. With the current path a/b/c and a target depth of 2, only b
        // is missing, so the loader runs once, for id b.
        val listing = loadAncestorListing(current, listOf(folder("root", null), folder("a", "root", "a")), 2) { id, path ->
            loads += id
            page(folder(id, "a", *path.toTypedArray()))
        }
        assertEquals(listOf("b"), loads)
        assertEquals(listOf("a", "b"), listing.folder.path)
        // No known folders and no parent leave nothing to climb from, so ContractError is thrown
        // before the loader is called.
        assertThrows<ContractError> { loadAncestorListing(folder("c", null, "a", "b", "c"), emptyList(), 1) { _, _ -> error("no load") } }
    }

    @Test
    fun `a start takes --config before CARAMEL_CONFIG and a second start wakes the first instead of opening`() {
        val dir = Files.createTempDirectory("caramel-start")
        val env = mapOf("CARAMEL_CONFIG" to "env.json")
        // --config wins even though CARAMEL_CONFIG is set.
        assertEquals(Path.of("cli.json"), resolveConfigPath(arrayOf("--config", "cli.json"), env, "Linux", dir.toString(), null))
        // A flag where the path should be means no config (the error box), not a fall back to the environment.
        assertNull(resolveConfigPath(arrayOf("--config", "--local-service"), env, "Linux", dir.toString(), null))
        // Without --config, the path comes from CARAMEL_CONFIG.
        assertEquals(Path.of("env.json"), resolveConfigPath(arrayOf("--local-service"), env, "Linux", dir.toString(), null))
        // The first acquire on the directory gets the instance. A second acquire returns null and
        // wakes the first through its ready callback.
        val first = DesktopInstance.acquire(dir, false)!!
        val woken = CountDownLatch(1)
        try {
            first.ready { woken.countDown() }
            assertNull(DesktopInstance.acquire(dir, false))
            assertTrue(woken.await(5, TimeUnit.SECONDS))
        } finally {
            first.close()
        }
    }
}
