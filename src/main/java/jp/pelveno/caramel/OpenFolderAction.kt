/*
 * Wraps a folder-opening callback and its entry as a no-argument action.
 */
package jp.pelveno.caramel

internal class OpenFolderAction (
    private val openFolder: (FileEntry) -> Unit,
    private val entry: FileEntry,
): Function0<Unit>
{
    override fun invoke() {
        return openFolder(entry)
    }
}
