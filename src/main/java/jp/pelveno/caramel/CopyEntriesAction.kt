package jp.pelveno.caramel

internal class CopyEntriesAction (
    private val controller: DesktopController,
    private val targetEntries: List<FileEntry>,
): Function0<Unit>
{
    /**
     * Copy with the cut flag off; CutEntriesAction passes true.
     */
    override fun invoke() {
        controller.copyEntries(targetEntries,false)
        return
    }
}
