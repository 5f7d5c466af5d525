/*
 * Asks the controller to prioritize the one captured entry.
 */
package jp.pelveno.caramel

internal class PrioritizeAction (
    private val controller: DesktopController,
    private val entry: FileEntry,
): Function0<Unit>
{
    override fun invoke() {
        controller.prioritize(entry)
        return
    }
}
