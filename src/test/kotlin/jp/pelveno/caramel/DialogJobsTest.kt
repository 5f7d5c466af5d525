/*
 * Drives the audit, feedback and shared-link controllers after signIn from SignedInControllerTest,
 * which supplies controller, stub, http, ui and until. Each step calls a controller on the Swing
 * thread and then waits on its state, as the dialogs would.
 */
package jp.pelveno.caramel

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import javax.imageio.ImageIO
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 15, 16 and 10 driven through the controllers the way AuditDialog, FeedbackDialog and SharedLinkDialog call them. */
class DialogJobsTest : SignedInControllerTest("caramel-dialogs") {
    @Test
    fun `audit filters, pages and exports CSV`() {
        signIn()
        // 55 refused calls leave 55 audit rows under one action, more than the stand-in's page of 50.
        repeat(55) { http.send(HttpRequest.newBuilder(URI.create("${stub.origin}/v1/nothing")).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding()) }
        val audit = controller.audit
        ui { audit.synchronize() }
        until { controller.auditState.enabled && !controller.auditState.busy }
        ui { audit.open() }
        until { controller.auditState.rows.isNotEmpty() && !controller.auditState.busy }
        // Editing a filter changes nothing until the apply action runs, so the wait is on the
        // applied filter.
        ui { audit.edit("action", "nothing"); AuditApplyAction(audit)() }
        until { controller.auditState.applied["action"] == "nothing" && !controller.auditState.busy }
        // The first filtered page holds 50 of the 55 rows.
        assertEquals(50, controller.auditState.rows.size)
        ui { AuditMoreAction(audit)() }
        until { controller.auditState.rows.size == 55 && !controller.auditState.busy }
        // Once the last five rows have arrived, no cursor remains.
        assertEquals(null, controller.auditState.cursor)
        assertTrue(controller.auditState.rows.all { it.auditText("action") == "nothing" && auditResult(it) == "失敗" })
        var csv = ""
        // The export callback keeps the text only when its owner belongs to this audit controller.
        ui { audit.export { owner, _, text -> if (audit.owns(owner)) csv = text } }
        until { csv.isNotEmpty() }
        // 56 non-empty lines: one header line and the 55 rows.
        assertEquals(56, csv.lines().count { it.isNotEmpty() })
        // Every data line carries the action as a quoted CSV field.
        assertTrue(csv.lines().drop(1).filter { it.isNotEmpty() }.all { "\"nothing\"" in it })
    }

    @Test
    fun `feedback with an image is sent and its status checked`() {
        signIn()
        val feedback = controller.feedback
        // A 2×2 RGB image encoded as PNG in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        ui { feedback.open(); feedback.category("bug"); feedback.content("保存できません") }
        // The image comes from a supplied function that builds it from a name and the PNG bytes.
        ui { feedback.loadImage { feedbackImage("shot.png", png) } }
        until { controller.feedbackState.image != null && !controller.feedbackState.busy }
        // Before sending, the service knows no such request.
        ui { feedback.checkStatus() }
        until { controller.feedbackState.status == "not_found" && !controller.feedbackState.busy }
        ui { feedback.submit() }
        until { controller.feedbackState.status == "sent" && !controller.feedbackState.busy }
        // The image kept its MIME type through submission.
        assertEquals("image/png", controller.feedbackState.image?.mime)
    }

    @Test
    fun `a public share link of the drive opens its folder in the app`() {
        signIn()
        val folder = controller.state.listing!!.entries.first { it.isFolder }
        ui { controller.sharing.open(folder) }
        until { controller.sharing.state.sharing != null && !controller.sharing.state.busy }
        val snapshot = controller.sharing.state.sharing!!.snapshot
        // Creates a share of type 3, using the snapshot read from the sharing state.
        ui { controller.sharing.change(buildJsonObject { put("action", "create"); put("share_type", "3"); put("snapshot", snapshot) }) }
        until { controller.sharing.state.sharing!!.shares.isNotEmpty() && !controller.sharing.state.busy }
        val url = controller.sharing.state.sharing!!.shares.single().url
        // An unknown link gives the share_unavailable message.
        ui { controller.showSharedLink(); controller.openSharedLink("https://share.xdrive.jp/s/unknown") }
        until { controller.state.sharedLinkMessage != null && !controller.state.busy }
        assertEquals(sharedLinkFailure(ApiError("share_unavailable")), controller.state.sharedLinkMessage)
        ui { controller.openSharedLink(url) }
        // The new share's link opens the shared folder itself in the listing.
        until { controller.state.listing?.folder?.fileId == folder.fileId && !controller.state.busy }
        // A successful open closes the shared-link view.
        assertEquals(false, controller.state.sharedLinkOpen)
    }
}
