/*
 * Runs folder creation, rename, copy and paste, delete, chunked upload with conflict detection,
 * and favorites through DesktopController, as the file pane and the sidebar call it. Calls go to
 * the UI thread through ui, and the tests poll the controller's state for the listing they expect.
 * ready is overridden to report favoritesLoaded, and the helpers below combine the idle check with
 * lookups in the current listing.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 4, 5 and 9 driven through DesktopController the way the file pane and the sidebar call it, against the stand-in. */
class FileJobsTest : SignedInControllerTest("caramel-files") {
    override fun ready() = controller.state.favoritesLoaded
    private fun idle() = !controller.state.busy
    /**
     * single throws if the name is missing or appears more than once.
     */
    private fun entry(name: String) = controller.state.listing!!.entries.single { it.name == name }
    /**
     * True only when the controller is idle and the current listing holds the name, so a wait
     * cannot pass on a listing that is still loading.
     */
    private fun listed(name: String) = idle() && controller.state.listing?.entries?.any { it.name == name } == true

    @Test
    fun `new folder, rename, folder paste after the confirm, and delete`() {
        signIn()
        ui { controller.createFolder("new") }
        until { listed("new") }
        ui { controller.renameEntry(entry("はじめに.txt"), "readme.txt") }
        until { listed("readme.txt") }
        // Only puts the folder on the clipboard. Nothing is pasted until pasteEntries, after the
        // target folder has been opened.
        ui { controller.copyEntries(listOf(entry("書類")), false) }
        ui { controller.open(entry("new")) }
        until { controller.state.listing?.folder?.name == "new" && idle() }
        // A folder on the clipboard makes a paste ask first. The test checks that flag, then
        // pastes directly, as the confirm would.
        assertTrue(controller.pasteNeedsFolderConfirmation())
        ui { controller.pasteEntries() }
        until { listed("書類") }
        ui { controller.open(entry("書類")) }
        until { listed("予算.csv") }
        ui { controller.back() }
        until { listed("書類") }
        ui { controller.deleteEntries(listOf(entry("書類"))) }
        // Deleting the pasted folder leaves the new folder empty again.
        until { idle() && controller.state.listing!!.entries.isEmpty() }
        assertEquals("1件を削除しました。", controller.state.fileNotice?.message)
    }

    @Test
    fun `a local file larger than one chunk uploads through the queue`() {
        signIn()
        // 5 shl 20 is 5,242,880; adding 3 gives 5,242,883 bytes. Each byte is its index truncated
        // by toByte, so the content is not uniform.
        val file = Files.write(dir.resolve("big.bin"), ByteArray((5 shl 20) + 3) { it.toByte() })
        ui { controller.upload(listOf(file)) }
        until { listed("big.bin") && !controller.isUploading() }
        assertEquals(listOf(UploadStatus.COMPLETE), controller.uploadProgress.map { it.status })
        assertEquals(Files.size(file), entry("big.bin").size)
        // Sent again, the same bytes match what was kept, read back chunk by chunk; a last byte
        // that differs under the same name is not written over.
        ui { controller.upload(listOf(file)) }
        until { !controller.isUploading() && idle() }
        assertEquals(listOf(UploadStatus.COMPLETE), controller.uploadProgress.map { it.status })
        // Increments only the last byte of the copy, so the changed file differs from the stored
        // one in its final chunk.
        val changed = Files.readAllBytes(file).also { it[it.size - 1]++ }
        ui { controller.upload(listOf(Files.write(file, changed))) }
        until { !controller.isUploading() && idle() }
        assertEquals(listOf(UploadStatus.CONFLICT), controller.uploadProgress.map { it.status })
    }

    @Test
    fun `a folder is made a favorite, opened from it and removed`() {
        signIn()
        val docs = entry("書類")
        ui { controller.toggleFavorite(docs) }
        until { controller.state.favorites.isNotEmpty() && !controller.state.favoritesBusy }
        val favorite = controller.state.favorites.single()
        assertEquals(docs.path, favorite.path)
        ui { controller.openFavorite(favorite) }
        until { controller.state.listing?.folder?.fileId == docs.fileId && idle() }
        ui { controller.removeFavorite(favorite) }
        until { controller.state.favorites.isEmpty() && !controller.state.favoritesBusy }
    }
}
