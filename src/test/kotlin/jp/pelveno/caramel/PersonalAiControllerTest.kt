/*
 * Tests PersonalAiController with a scripted runtime that, for each request, runs a fixed list of
 * tool calls through the controller's execute callback and joins the replies. Commands the
 * controller sends for execution are recorded in executed and answered by each test's lambda. This
 * lets a test check which actions ran, and in what order, around admin confirmation, a cancelled
 * UI chooser, continued requests and a change of account. Conversations live in a
 * MemoryAiConversationStore, and waits poll the controller's state with a ten-second limit.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PersonalAiControllerTest {
    // Answers each request by making the given tool calls, then returns the replies' texts.
    private class ScriptRuntime(private val calls: List<AiToolCall>) : PersonalAiRuntime {
        /**
         * Every prompt received, so a test can see earlier history carried into the next request.
         */
        val prompts = mutableListOf<String>()
        override val conversations = MemoryAiConversationStore()
        /**
         * Always reports connected, with one model.
         */
        override fun connection(account: String, login: Boolean, progress: (String) -> Unit) = AiConnection(true, listOf("model-a"))
        override fun runTools(
            account: String, model: String, prompt: String, web: Boolean, files: List<AiReferenceImage>,
            tools: List<AiToolDefinition>, progress: (String) -> Unit, execute: (AiToolCall) -> AiToolReply,
        ): String {
            prompts += prompt
            // Runs each scripted call in order through execute, and the reply text is the tool
            // replies' texts joined with newlines.
            return calls.joinToString("\n") { execute(it).text }
        }
        override fun disconnect(account: String) = Unit
        override fun cancel() = Unit
    }

    /**
     * One schema with four optional string properties, reused for every action in the catalog
     * below.
     */
    private val schema = Json.parseToJsonElement(
        """{"input_schema":{"type":"object","properties":{"request_id":{"type":"string"},"folder_id":{"type":"string"},"email":{"type":"string"},"role":{"type":"string"}},"required":[]}}""",
    ).jsonObject
    private val executed = mutableListOf<JsonObject>()

    /**
     * The snapshot's account comes from account() on each call. The action catalog lists files,
     * set_user_role and lookup_user. The rest of the callbacks are inert, run their block
     * directly, or fail if called. The controller connects and is idle before it is returned.
     */
    private fun controller(
        runtime: PersonalAiRuntime, uiActions: Map<String, (JsonObject) -> Unit> = emptyMap(), account: () -> String = { "owner" },
        answer: (JsonObject) -> JsonElement,
    ) = PersonalAiController(
        runtime, { AiSnapshot(account(), "0", null, JsonObject(emptyMap())) },
        { buildJsonObject { put("actions", buildJsonObject { put("files", schema); put("set_user_role", schema); put("lookup_user", schema) }) } },
        { command -> executed += command; answer(command) }, uiActions, {}, { it() }, {},
        { _, _, _, _, _ -> JsonNull }, { _, _, _, _, _ -> JsonNull }, { _, _, _ -> error("no drive") }, emptyMap(),
        { _, _, _, _ -> error("no inspect") }, { _, _ -> },
    ).also { it.connect(); await { it.state.connected && !it.state.busy } }

    private fun await(condition: () -> Boolean) {
        // 10_000_000_000 ns is ten seconds.
        val end = System.nanoTime() + 10_000_000_000L
        while (!condition()) { check(System.nanoTime() < end) { "timed out" }; Thread.sleep(10) }
    }

    /**
     * Types the text, sends it and waits until the request has finished.
     */
    private fun PersonalAiController.ask(text: String) { changeDraft(text); send(); await { !state.busy } }

    @Test
    fun toolCallRunsThroughTheControllerAndHistoryCarriesOn() {
        val runtime = ScriptRuntime(listOf(AiToolCall("call-1", "files", buildJsonObject { put("folder_id", "f1") })))
        val ai = controller(runtime) { buildJsonObject { put("entries", "listed") } }
        ai.ask("フォルダーを一覧して")
        val command = executed.single()
        assertEquals("files", command.getValue("action").jsonPrimitive.content)
        val arguments = command.getValue("arguments").jsonObject
        assertEquals("f1", arguments.getValue("folder_id").jsonPrimitive.content)
        // The controller adds a request_id, although the tool call gave only folder_id.
        assertTrue("request_id" in arguments)
        val reply = ai.state.messages.last()
        assertEquals("completed", reply.phase)
        assertTrue(reply.text.contains("listed"))
        assertEquals(listOf("completed"), reply.operations.map { it.status })
        ai.ask("次の依頼")
        // The second request's prompt includes the first request's text, so the history carries
        // over.
        assertTrue(runtime.prompts.last().contains("フォルダーを一覧して"))
    }

    /**
     * The lookup reports the target's current role as user, matching expected_role in the change
     * below.
     */
    private val lookup = Json.parseToJsonElement(
        """{"item":{"email":"u@example.com","role_target_id":"t1","role":"user","status":"registered","display_name":"利用者","account_id":"other","lifecycle_version":"1"}}""",
    )
    private val change = AiToolCall("call-2", "set_user_role", buildJsonObject {
        put("email", "u@example.com"); put("target_id", "t1"); put("expected_role", "user"); put("role", "admin")
    })

    @Test
    fun adminChangeRunsOnlyAfterConfirmation() {
        // lookup_user gets the lookup answer; any other action reports changed.
        val ai = controller(ScriptRuntime(listOf(change))) { if (it["action"]?.jsonPrimitive?.content == "lookup_user") lookup else buildJsonObject { put("changed", true) } }
        ai.changeDraft("管理者にして")
        ai.send()
        await { ai.state.adminConfirmation != null }
        assertEquals("役割を変更しますか？", ai.state.adminConfirmation?.title)
        // Before confirmation only the lookup has run, and the role change is held back.
        assertEquals(listOf("lookup_user"), executed.map { it.getValue("action").jsonPrimitive.content })
        ai.confirm(true)
        await { !ai.state.busy }
        assertEquals("set_user_role", executed.last().getValue("action").jsonPrimitive.content)
        assertNull(ai.state.adminConfirmation)
    }

    @Test
    fun declinedAdminChangeIsNotSent() {
        val ai = controller(ScriptRuntime(listOf(change))) { lookup }
        ai.changeDraft("管理者にして")
        ai.send()
        await { ai.state.adminConfirmation != null }
        ai.confirm(false)
        await { !ai.state.busy }
        assertEquals(listOf("lookup_user"), executed.map { it.getValue("action").jsonPrimitive.content })
        // After a decline, the lookup is still the only command sent, and the last reply says the
        // change was cancelled.
        assertTrue(ai.state.messages.last().text.contains("取り消しました"))
    }

    // As CaramelScreen's chooser does when cancelled: it reports before the request has paused.
    @Test
    fun cancelledChooserLetsTheRequestContinueAndItsSavesBuildOnEachOther() {
        val runtime = ScriptRuntime(listOf(AiToolCall("call-3", "ui_upload_files", JsonObject(emptyMap()))))
        lateinit var ai: PersonalAiController
        // lateinit because the UI action calls back into the controller being built. It reports
        // zero completed with success false, as a cancelled chooser does.
        ai = controller(runtime, mapOf("ui_upload_files" to { _ -> ai.completeUi("ui_upload_files", buildJsonObject { put("completed", 0) }, false) })) { JsonNull }
        ai.ask("ui_upload_files を開いて")
        // The request's end and the report each save the conversation, one after the other.
        await { ai.state.historyError.isNotEmpty() || runtime.conversations.load("owner", ai.state.sessionId)?.revision == 2L }
        assertEquals("", ai.state.historyError)
        assertTrue(ai.state.canContinue)
        // The UI step is recorded as failed, yet the request can still be continued.
        assertEquals(listOf("failed"), ai.state.messages.last().operations.map { it.status })
        ai.continueRequest()
        await { !ai.state.busy }
        // The continued prompt carries the UI result with success false.
        assertTrue(runtime.prompts.last().contains("画面操作の結果: {\"tool\":\"ui_upload_files\",\"success\":false"))
    }

    // As DesktopController.finishLogout does between two accounts' sign-ins.
    @Test
    fun afterLogoutTheNextAccountSavesOnlyItsOwnConversation() {
        val runtime = ScriptRuntime(listOf(AiToolCall("call-4", "files", JsonObject(emptyMap()))))
        var account = "hanako"
        // account is read through the lambda, so changing the variable changes the snapshot's
        // account.
        val ai = controller(runtime, account = { account }) { JsonNull }
        ai.ask("花子の依頼")
        await { !ai.state.saving && runtime.conversations.list("hanako").isNotEmpty() }
        ai.reset()
        account = "taro"
        // After reset, toggle connects again, now under the second account.
        ai.toggle()
        await { ai.state.connected && !ai.state.busy }
        ai.ask("太郎の依頼")
        await { !ai.state.saving && (ai.state.historyError.isNotEmpty() || runtime.conversations.list("taro").isNotEmpty()) }
        assertEquals("", ai.state.historyError)
        val saved = runtime.conversations.load("taro", runtime.conversations.list("taro").single().id)!!
        // The second account's saved conversation holds only its own user message, not the first
        // account's.
        assertEquals(listOf("太郎の依頼"), saved.messages.filter { it.role == "user" }.map { it.text })
    }

    @Test
    fun savedConversationIsListedOffWindows() {
        // The store from WindowsPersonalAi lists what it saved, by id, for the same account.
        val store = WindowsPersonalAi().conversations
        store.save("owner", AiSession(id = "s1", title = "会話"))
        assertEquals(listOf("s1"), store.list("owner").map { it.id })
    }
}
