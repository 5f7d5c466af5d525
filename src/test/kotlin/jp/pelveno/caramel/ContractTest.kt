/*
 * Checks Listing.checked against root and list requests. A page whose entries are direct children
 * of its folder passes. An entry under another parent, or a next cursor equal to the one
 * requested, raises ContractError.
 */
package jp.pelveno.caramel

import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ContractTest {
    private val context = AccessContext("a1", "c1", "s1", "g1", "g2")
    private val operations = listOf("list", "download", "create_file", "create_folder", "update", "rename", "move", "copy", "delete")

    /**
     * Every operation is permitted and supported. Folders get the directory MIME type and all
     * other kinds get plain text.
     */
    private fun entry(id: String, parentId: String?, path: List<String>, kind: String = "folder") = FileEntry(
        id, parentId, path, kind, 0, "2024-01-01T00:00:00Z", "\"e1\"", if (kind == "folder") "inode/directory" else "text/plain",
        operations.map { Capability(it, true, true, emptyList(), "none") }
    )

    /**
     * A root-folder page with one child, whose request id r1 matches the requests built below.
     */
    private fun page(child: FileEntry, cursor: String? = null) =
        Listing(1, "r1", context, entry("root", null, emptyList()), listOf(child), "snap1", cursor)

    @Test
    fun `a root page of direct children passes`() {
        val page = page(entry("f1", "root", listOf("a.txt"), "file"))
        // When the page passes, checked returns the very same Listing instance.
        assertSame(page, page.checked(RootRequest("r1", context)))
    }

    @Test
    fun `a page with an entry of another parent fails`() {
        assertThrows<ContractError> { page(entry("f1", "other", listOf("a.txt"), "file")).checked(RootRequest("r1", context)) }
    }

    @Test
    fun `a next page that returns the cursor it was asked with fails`() {
        val request = ListRequest("r1", context, "root", emptyList(), cursor = "k1")
        assertThrows<ContractError> { page(entry("f1", "root", listOf("a.txt"), "file"), "k1").checked(request) }
    }
}
