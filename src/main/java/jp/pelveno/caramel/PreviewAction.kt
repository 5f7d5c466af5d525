/*
 * Asks the controller to preview the one captured entry.
 */
package jp.pelveno.caramel

internal class PreviewAction (
    private val controller: DesktopController,
    private val entry: FileEntry,
): Function0<Unit>
{
    override fun invoke() {
        controller.preview(entry)
        return
    }
}
