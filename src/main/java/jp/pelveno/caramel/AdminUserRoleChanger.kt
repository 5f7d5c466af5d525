/*
 * A function value that forwards each admin and role pair to
 * DesktopController.changeAdminUserRole.
 */
package jp.pelveno.caramel

internal class AdminUserRoleChanger(
    private val controller: DesktopController,
) : (AdminDirectoryUser, String) -> Unit {
    override fun invoke(admin: AdminDirectoryUser, role: String) {
        controller.changeAdminUserRole(admin, role)
    }
}
