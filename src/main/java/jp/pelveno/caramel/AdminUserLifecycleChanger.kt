/*
 * Wraps DesktopController as a function value that forwards each admin and lifecycle string to
 * changeAdminUserLifecycle.
 */
package jp.pelveno.caramel

internal class AdminUserLifecycleChanger(
    private val controller: DesktopController,
) : (AdminDirectoryUser, String) -> Unit {
    override fun invoke(admin: AdminDirectoryUser, lifecycle: String) {
        controller.changeAdminUserLifecycle(admin, lifecycle)
    }
}
