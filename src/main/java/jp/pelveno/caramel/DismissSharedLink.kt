package jp.pelveno.caramel

/**
 * Bound function reference to DesktopController.dismissSharedLink as a no-argument callback
 * returning Unit.
 */
internal class DismissSharedLink(
    private val receiver: DesktopController,
) : () -> Unit {
    /**
     * Calls dismissSharedLink on the stored receiver.
     */
    override fun invoke() {
        receiver.dismissSharedLink()
    }
}
