package jp.pelveno.caramel

/**
 * Runs DesktopController.dismissSharedLink as a no-argument callback.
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
