/*
 * Exercises file preview, version listing, sharing with access rules, and the storage meter
 * through the DesktopController that SignedInControllerTest provides. Each test signs in, calls
 * the controller on the UI thread through ui, and waits with until for the matching busy flag to
 * clear and the result to appear. Sharing and storage go through the controller's sharing and
 * resources sub-controllers, each of which keeps its own state.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Jobs 7 (preview), 8 (versions), 11 (sharing and ACL) and the storage meter of job 12, through DesktopController. */
class FileDetailsJobsTest : SignedInControllerTest("caramel-details") {
    /**
     * Searches the current listing on every call, so after the folder changes it finds entries in
     * the new folder. first throws when the name is absent.
     */
    private fun entry(name: String) = controller.state.listing!!.entries.first { it.name == name }

    @Test
    fun `a text file is previewed`() {
        signIn()
        ui { PreviewAction(controller, entry("はじめに.txt"))() }
        until { !controller.state.previewBusy && controller.state.preview != null }
        // The cast fails the test if the preview is not a text result.
        assertEquals("Caramel stand-in drive hanako\n", (controller.state.preview as PreviewResult.TextFile).text)
    }

    @Test
    fun `the versions of a changed file are listed`() {
        signIn()
        ui { controller.open(entry("書類")) }
        until { controller.state.listing?.folder?.name == "書類" && !controller.state.busy }
        ui { controller.loadVersions(entry("議事録.txt")) }
        until { !controller.state.versionsBusy && controller.state.versions.isNotEmpty() }
        // Only sizes are compared: the UTF-8 byte counts of the two expected texts, in the order
        // they are listed, longer text first.
        assertEquals(listOf("第1回 打ち合わせ\n出席：花子、太郎\n", "第1回 打ち合わせ\n").map { it.toByteArray().size.toLong() }, controller.state.versions.map { it.size })
    }

    @Test
    fun `a user share is created and an access rule set`() {
        signIn()
        val sharing = controller.sharing
        ui { OpenSharingAction(controller, entry("書類"))() }
        until { sharing.state.sharing != null && !sharing.state.busy }
        ui { sharing.search("太郎", false) }
        until { sharing.state.candidates.isNotEmpty() && !sharing.state.busy }
        val user = sharing.state.candidates.first { it.type == "user" }
        ui {
            sharing.change(buildJsonObject {
                // The change carries the snapshot from the loaded sharing state, together with the
                // action, the share type and the chosen recipient's id.
                put("snapshot", sharing.state.sharing!!.snapshot); put("action", "create"); put("share_type", 0); put("recipient", user.id)
                put("permissions", 1); put("label", ""); put("expiration", "")
            })
        }
        until { sharing.state.sharing!!.shares.isNotEmpty() && !sharing.state.busy }
        assertEquals(user.id, sharing.state.sharing!!.shares.single().recipient)
        // Access rules are switched on before a rule is added; the following wait checks
        // acl.enabled.
        ui { sharing.enableAcl() }
        until { sharing.state.acl!!.enabled && !sharing.state.busy }
        ui { sharing.search("staff", true) }
        until { sharing.state.candidates.isNotEmpty() && !sharing.state.busy }
        val group = sharing.state.candidates.first { it.type == "group" }
        // Starts from mask 0 and permissions 0, sets option 1 to choice 1 and option 8 to choice
        // 2. The check below reads choices 1, 0 and 2 back for options 1, 2 and 8, so an option
        // that was never chosen reads as 0.
        val rule = AclRule(group.type, group.id, 0, 0, group.displayName).choose(1, 1).choose(8, 2)
        ui {
            sharing.change(buildJsonObject {
                put("snapshot", sharing.state.acl!!.snapshot); put("type", rule.type); put("id", rule.id); put("mask", rule.mask); put("permissions", rule.permissions)
            }, true)
        }
        until { sharing.state.acl!!.rules.isNotEmpty() && !sharing.state.busy }
        assertEquals(listOf(1, 0, 2), listOf(1, 2, 8).map(sharing.state.acl!!.rules.single()::choice))
        assertEquals("変更を保存しました。", sharing.state.notice)
    }

    @Test
    fun `the storage meter follows the chosen drive`() {
        signIn()
        val resources = controller.resources
        ui { resources.refreshStorage() }
        until { resources.state.storage != null }
        val second = controller.state.profile!!.scopes[1]
        // selectScope clears the storage figure immediately, which is why the next line asserts
        // null without waiting.
        ui { controller.selectScope(second) }
        // The first drive's figure is not shown for the second one.
        assertNull(resources.state.storage)
        ui { resources.refreshStorage() }
        until { resources.state.storage != null }
        // The refreshed figure carries the context of the newly selected scope, not the first one.
        assertEquals(second.context, resources.state.storage!!.context)
    }
}
