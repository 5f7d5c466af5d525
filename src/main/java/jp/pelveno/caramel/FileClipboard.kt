/*
 * Places a random marker string on the clipboard under a private data flavor, then later checks
 * whether the clipboard still holds that exact marker; localFiles instead reads file paths from
 * whatever the clipboard currently holds.
 */
package jp.pelveno.caramel

import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.nio.file.Path
import java.util.UUID

/**
 * Marks internal entry copies on the clipboard with a unique marker so they
 * can be told apart from files placed on the system clipboard.
 */
class FileClipboard(
    private val clipboard: Clipboard = Toolkit.getDefaultToolkit().systemClipboard,
) {
    /**
     * Contents lacking this flavor fail containsEntries.
     */
    private val entryFlavor = DataFlavor("application/x-caramel-entries;class=java.lang.String")

    fun markEntries(): String {
        // A fresh marker per call means an earlier marker stops matching once this one replaces
        // it.
        val marker = UUID.randomUUID().toString()
        clipboard.setContents(object : Transferable {
            override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(entryFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == entryFlavor
            override fun getTransferData(flavor: DataFlavor): Any {
                if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
                return marker
            }
        }, null)
        return marker
    }

    /**
     * Any exception thrown while reading the clipboard or its data yields false.
     */
    fun containsEntries(marker: String): Boolean = runCatching {
        val contents = clipboard.getContents(null)
        contents != null
            && contents.isDataFlavorSupported(entryFlavor)
            && contents.getTransferData(entryFlavor) == marker
    }.getOrDefault(false)

    /**
     * Empty when the clipboard has no contents.
     */
    fun localFiles(): List<Path> =
        clipboard.getContents(null)?.let(::filesFromTransferable).orEmpty()
}
