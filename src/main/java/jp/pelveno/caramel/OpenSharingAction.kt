/*
 * Opens the controller's sharing feature for the one entry captured at construction.
 */
package jp.pelveno.caramel

internal class OpenSharingAction (
    private val controller: DesktopController,
    private val entry: FileEntry,
): Function0<Unit>
{
    override fun invoke() {
        controller.sharing.open(entry)
        return
    }
}
