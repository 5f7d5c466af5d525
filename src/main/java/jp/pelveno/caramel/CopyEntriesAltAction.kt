package jp.pelveno.caramel

internal class CopyEntriesAltAction (
    private val controller: DesktopController,
    private val targetEntries: List<FileEntry>,
): Function0<Unit>
{
    /**
     * Same copy as CopyEntriesAction but with the flag set to true.
     */
    override fun invoke() {
        controller.copyEntries(targetEntries,true)
        return
    }
}
