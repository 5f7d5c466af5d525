/*
 * Saves the captured entries. Exactly one entry goes to the single-file save chooser, and any
 * other count, zero included, goes to the multi-file chooser.
 */
package jp.pelveno.caramel

import java.awt.Frame

internal class SaveFileAction (
    private val targetFiles: List<FileEntry>,
    private val window: Frame,
    private val controller: DesktopController,
): Function0<Unit> {
    override fun invoke() {
        if (targetFiles.size == 1) {
            chooseSaveFile(window, controller, targetFiles.single())
            return
        } else {
            chooseSaveMany(window, controller, targetFiles)
            return
        }
    }
}
