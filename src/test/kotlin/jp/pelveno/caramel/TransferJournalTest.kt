/*
 * Tests TransferJournal together with the download helpers. The first test saves a file through
 * saveDownload and checks three things: the bytes reach the destination, no pending download
 * remains and staging is left empty. The second test checks that stageDownload, given an etag
 * other than the planned source version, throws and leaves the record queued with zero attempts.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TransferJournalTest {
    @TempDir lateinit var temp: Path

    private val context = AccessContext("a1", "c1", "s1", "1", "1")
    private val parent = FileEntry("root", null, emptyList(), "folder", 0, "2026-01-01T00:00:00Z", "\"r\"", "inode/directory", emptyList())
    private val data = "hello".toByteArray()
    private fun file(etag: String) = FileEntry(
        "f1", "root", listOf("a.txt"), "file", data.size.toLong(), "2026-01-01T00:00:00Z", etag, "text/plain",
        listOf(Capability("download", true, true, emptyList(), "")),
    )
    /**
     * Returns data in ranges with the end capped at data.size: offset 2 with max 10 gives
     * copyOfRange(2, 5), the last three bytes.
     */
    private val content = { offset: Long, max: Int -> data.copyOfRange(offset.toInt(), minOf(data.size, offset.toInt() + max)) }

    @Test
    fun saveDownloadPlansClaimsStagesAndCompletes() {
        // The real path of temp, so paths built from it have no symlinked components when compared
        // with what saveDownload returns.
        val root = temp.toRealPath()
        val staging = Files.createDirectory(root.resolve("staging"))
        val destination = root.resolve("a.txt")
        TransferJournal(root.resolve("journal.db")).use { journal ->
            assertEquals(destination, saveDownload(journal, context, parent, file("\"v1\""), staging, destination, content) { true })
            assertArrayEquals(data, Files.readAllBytes(destination))
            assertTrue(journal.pendingDownloads(context).isEmpty())
            assertEquals(0, Files.list(staging).use { it.count() })
        }
    }

    @Test
    fun staleEtagLeavesTheQueuedRecordUntouched() {
        val root = temp.toRealPath()
        val staging = Files.createDirectory(root.resolve("staging"))
        TransferJournal(root.resolve("journal.db")).use { journal ->
            val spec = TransferSpec(
                "op1", context, "download", listOf("a.txt"), data.size.toLong(), sourceId = "f1",
                sourceVersion = "\"v1\"", destinationParentId = "root", stagingRoot = staging.toString(),
            )
            // The plan records source version "v1", while the entry passed below carries "v2", and
            // the test relies on that mismatch to make staging fail.
            journal.addPlan(listOf(spec), true)
            assertThrows(TransferError::class.java) {
                stageDownload(journal, "op1", context, parent, file("\"v2\""), content) { true }
            }
            val record = journal.get("op1", context)
            assertEquals(TransferStatus.QUEUED, record.status)
            assertEquals(0, record.attempts)
        }
    }
}
