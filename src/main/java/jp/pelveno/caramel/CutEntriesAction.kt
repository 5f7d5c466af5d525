package jp.pelveno.caramel

internal class CutEntriesAction (
    private val controller: DesktopController,
    private val targetEntries: List<FileEntry>,
): Function0<Unit>
{
    /**
     * Same as CopyEntriesAction but with the cut flag set to true.
     */
    override fun invoke() {
        controller.copyEntries(targetEntries,true)
        return
    }
}
