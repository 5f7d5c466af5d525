/*
 * Passes its entry to the open callback only when the entry is a folder; otherwise it does
 * nothing.
 */
package jp.pelveno.caramel

internal class OpenIfFolderAction (
    private val entry: FileEntry,
    private val openFolder: (FileEntry) -> Unit,
): Function0<Unit>
{
    override fun invoke() {
        if (entry.isFolder) {
            openFolder(entry)
            return
        } else {
            return
        }
    }
}
