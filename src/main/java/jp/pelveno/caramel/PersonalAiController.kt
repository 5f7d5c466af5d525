/*
 * Keeps one AiState that is only ever replaced through set, and tags each background job with an
 * epoch number so the results of cancelled or superseded work are dropped. A request goes from
 * send to run and then to runtime.runTools, which calls step for each tool call; step keeps an
 * operation record on the assistant message, and tool picks the handler by the call's name. Tools
 * can end the model loop by asking the user, by finishing, or by opening a screen that reports
 * back later through completeUi, after which continueRequest resumes the request with that result.
 * Tools that need approval block the worker until confirm(approved) or cancel answers, and each
 * finished request or screen report is then saved on the worker.
 */
package jp.pelveno.caramel

import java.awt.Desktop
import java.net.URI
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Runs the personal AI panel. Work (connection, requests, saving) runs on one daemon thread; every
 * AiState change is made on the dispatch thread and handed to update. A request offers the model
 * aiToolDefinitions plus the service's /v1/ai/capabilities actions and executes each tool call
 * through the lambdas DesktopController hands in: actions through execute, drive files through
 * resolve/read, saves through upload/save, screens through uiActions, app settings through
 * settings. Conversations are kept in the runtime's AiConversationStore.
 */
class PersonalAiController(
    private val runtime: PersonalAiRuntime,
    private val snapshot: () -> AiSnapshot?,
    private val capabilities: () -> JsonObject,
    private val execute: (JsonObject) -> JsonElement,
    private val uiActions: Map<String, (JsonObject) -> Unit>,
    private val cancelWork: () -> Unit,
    private val dispatch: (() -> Unit) -> Unit,
    private val update: (AiState) -> Unit,
    private val uploadFiles: (AiSnapshot, AiImage, String, () -> Unit, (String) -> Unit) -> JsonElement,
    private val saveFiles: (AiSnapshot, AiImage, String, () -> Unit, (String) -> Unit) -> JsonElement,
    private val resolve: (AiSnapshot, String, () -> Unit) -> AiFileSource,
    private val settings: Map<String, (JsonObject, () -> Unit) -> JsonElement>,
    private val read: (AiSnapshot, AiFileSource, JsonObject, () -> Unit) -> AiFileRead,
    private val apply: (AiSnapshot, JsonObject) -> Unit,
) : AutoCloseable {
    /**
     * Read from both the worker and the dispatch thread, hence volatile; it is written only in
     * set, which also pushes the value to update.
     */
    @Volatile var state = AiState()
        private set
    val multipleAccounts: Boolean get() = runtime.multipleAccounts
    /**
     * One thread means requests, connection checks, attachment reads and saves run strictly one
     * after another; a save submitted during a request waits until that request ends.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "caramel-ai").apply { isDaemon = true } }
    /**
     * Holds only the last job started by background or run, so that cancel can interrupt it; saves
     * and attachment reads are not kept here.
     */
    private var task: Future<*>? = null
    // Bumped by cancel and by each new piece of work, so stale results are dropped.
    @Volatile private var epoch = 0L
    /**
     * Set while a tool waits for the user's approval; confirm(approved) and cancel complete it.
     */
    @Volatile private var decision: CompletableFuture<Boolean>? = null
    /**
     * True only while generateForRemote runs, so cancelRemote cancels the runtime for that job
     * alone.
     */
    @Volatile private var remote = false
    // The last saved conversation; read and set on the worker thread, where saves run in order.
    @Volatile private var session: AiSession? = null
    /**
     * The name of the screen tool the paused request waits on, or empty when there is none;
     * completeUi ignores reports from any other screen.
     */
    private var waitingUi = ""
    // A screen's report that came before its request paused (a cancelled chooser), applied once it has.
    private var earlyUi: Triple<String, JsonObject, Boolean>? = null
    /**
     * Input actions by kind, installed through setInputActions; input shows an error for any kind
     * missing from the map.
     */
    private var inputActions: Map<String, () -> Unit> = emptyMap()

    // A request in progress: what its tools need and what they report back.
    private class Run(
        val start: AiSnapshot, val check: () -> Unit, val requestId: String, val messageId: String,
        val actions: Map<String, JsonObject>, val web: Boolean, val model: String,
    ) {
        // Set by tools that end the run early; while it stays null the run ends as completed.
        var phase: String? = null
        // When set, this replaces the model's final text as the answer.
        var message: String? = null
        var question: AiQuestion? = null
        // The name of the screen tool that paused this run; step then leaves that operation in the
        // running state instead of completed.
        var ui = ""
        // Documents and images made during this run, searched first when a tool names an id.
        val images = mutableListOf<AiImage>()
    }

    /**
     * Runs on the dispatch thread; worker code reaches it only through post or dispatch.
     */
    private fun set(next: AiState) { state = next; update(next) }
    /**
     * post reads state only when the dispatched block runs, so a change queued from the worker
     * applies to the latest state rather than to a copy taken earlier.
     */
    private fun post(change: (AiState) -> AiState) = dispatch { set(change(state)) }
    /**
     * Each progress line becomes the stage and is appended to events, which keeps only the last
     * 50: a 51st line pushes out the oldest.
     */
    private fun progress(message: String) = post { it.copy(stage = message, events = (it.events + message).takeLast(50)) }

    /**
     * Nothing starts while busy; without a snapshot it fails at once and leaves epoch unchanged.
     */
    private fun background(stage: String, work: (AiSnapshot) -> Unit) {
        if (state.busy) return
        val start = snapshot() ?: return set(state.copy(stage = "失敗", answer = "Caramelにログインしてください。"))
        // The new epoch turns the completion of any older job into a no-op; this job clears busy
        // only if nothing cancelled or replaced it in the meantime.
        val current = ++epoch
        set(state.copy(busy = true, stage = stage, answer = ""))
        task = worker.submit {
            // A thrown error becomes the answer with the failure stage; on success the stage set
            // by the work itself is kept.
            val failure = runCatching { work(start) }.exceptionOrNull()
            dispatch {
                if (epoch == current) set(state.copy(busy = false, stage = if (failure == null) state.stage else "失敗", answer = failure?.message ?: state.answer))
            }
        }
    }

    private fun connecting(stage: String, open: (String) -> AiConnection) = background(stage) { start ->
        val connection = open(start.account)
        // A failure to list saved conversations leaves the list empty instead of failing the
        // connection.
        val sessions = runCatching { runtime.conversations.list(start.account) }.getOrDefault(emptyList())
        dispatch {
            // Keeps the chosen model if the connection still offers it, otherwise takes the first
            // one offered, or an empty string if none are offered.
            val model = state.model.takeIf { it in connection.models } ?: connection.models.firstOrNull().orEmpty()
            set(state.copy(
                connected = connection.connected, models = connection.models, model = model, label = connection.label,
                accounts = connection.accounts, accountId = connection.accountId, welcome = connection.welcome,
                reasoningEfforts = connection.reasoningEfforts, sessions = sessions, modelNotice = "",
                stage = if (connection.connected) "接続済み" else "未接続",
            ))
        }
    }

    // Opening the panel checks an existing connection without starting a login.
    fun toggle() {
        set(state.copy(opened = !state.opened))
        // Reads the value that set has just written; closing the panel, or opening it while
        // already connected, starts nothing.
        if (state.opened && !state.connected) connecting("接続を確認しています") { runtime.connection(it, false, ::progress) }
    }
    fun toggleSettings() = set(state.copy(settingsOpened = !state.settingsOpened))
    /**
     * Unlike the check in toggle, the second argument is true here.
     */
    fun connect() = connecting("ChatGPTへ接続しています") { runtime.connection(it, true, ::progress) }
    fun addAccount() = connecting("別のアカウントを接続しています") { runtime.addAccount(it, ::progress) }
    fun selectAccount(id: String) = connecting("アカウントを切り替えています") { runtime.selectAccount(it, id) }
    fun disconnect() = background("ログアウトしています") { start ->
        runtime.disconnect(start.account)
        // The final step of background keeps this stage on success, because it reuses state.stage.
        post { it.copy(connected = false, models = emptyList(), model = "", label = "", accounts = emptyList(), accountId = "", stage = "未接続") }
    }
    fun acknowledge() = background("確認しています") { start ->
        runtime.acknowledge(start.account)
        post { it.copy(welcome = false, stage = "待機中") }
    }
    /**
     * Only a failure to open the browser is shown, as inputError.
     */
    fun manageUsage() {
        runCatching { Desktop.getDesktop().browse(URI("https://chatgpt.com/codex/settings/usage")) }
            .onFailure { set(state.copy(inputError = "ブラウザーを開けません。")) }
    }
    /**
     * Model names the connection does not offer are ignored.
     */
    fun chooseModel(model: String) { if (model in state.models) set(state.copy(model = model, modelNotice = "")) }
    fun chooseEffort(effort: String) {
        // An effort the current model does not support is ignored and leaves the runtime
        // untouched; otherwise the runtime is configured before the state shows it.
        if (!supportsEffort(state, effort)) return
        runtime.configure(effort)
        set(state.copy(effort = effort))
    }

    /**
     * The draft is cut to 16,000 characters on every change.
     */
    fun changeDraft(text: String) = set(state.copy(draft = text.take(16_000)))
    fun input(kind: String) = inputActions[kind]?.invoke() ?: set(state.copy(inputError = "この入力はこの端末では使えません。"))
    fun setInputActions(actions: Map<String, () -> Unit>) { inputActions = actions }
    fun inputFailure(message: String) = set(state.copy(inputError = message))
    fun removeAttachment(id: String) = set(state.copy(attachments = state.attachments.filter { it.id != id }))
    fun removeReference(id: String) = set(state.copy(references = state.references.filter { it.id != id }))
    fun prepareAttachments(read: () -> List<AiAttachment>) {
        // Attachments cannot be added while a request runs.
        if (state.busy) return
        set(state.copy(reading = true, inputError = ""))
        worker.submit {
            // New files are validated together with those already attached, so any limit covers
            // the whole set; the result is appended to whatever is attached when the dispatch
            // runs.
            val result = runCatching { read().also { validateAiAttachments(state.attachments + it) } }
            dispatch {
                result.onSuccess { set(state.copy(reading = false, attachments = state.attachments + it)) }
                    .onFailure { set(state.copy(reading = false, inputError = it.message ?: "添付を読み取れません。")) }
            }
        }
    }
    // The files selected in the listing become references of the next request.
    fun useSelection() {
        // Reads selected_files from the current view; no snapshot, or no such key, counts as an
        // empty selection.
        val selected = snapshot()?.view?.get("selected_files")?.jsonArray.orEmpty().map { it.jsonObject }
        if (selected.isEmpty()) return set(state.copy(inputError = "ファイル一覧で資料を選択してください。"))
        // Each entry needs file_id and name, and getValue throws if either is missing. Duplicates
        // by id are then dropped, keeping the first, and the list is capped at 20.
        val added = selected.map { AiFileReference(it.getValue("file_id").jsonPrimitive.content, it.getValue("name").jsonPrimitive.content) }
        set(state.copy(inputError = "", references = (state.references + added).distinctBy { it.id }.take(20)))
    }

    fun send() {
        val s = state
        val prompt = s.draft.trim()
        // A send while busy, disconnected, on the welcome step or with a blank draft does nothing.
        if (s.busy || !s.connected || s.welcome || prompt.isEmpty()) return
        if (snapshot() == null) return set(s.copy(stage = "失敗", answer = "Caramelにログインしてください。"))
        val requestId = UUID.randomUUID().toString()
        // Attachments become AiImage records on the user message, so later tools such as
        // save_attachment can still find them by id.
        val attachments = s.attachments.map { AiImage(it.id, it.name, it.bytes, mime = it.mime) }
        // Names and ids are appended for the model: the prompt summarise with one attachment a.pdf
        // of id 7 becomes summarise, a blank line, then 添付資料: a.pdf (file_id: 7).
        val text = prompt +
            (if (attachments.isEmpty()) "" else "\n\n添付資料: " + attachments.joinToString { "${it.name} (file_id: ${it.id})" }) +
            (if (s.references.isEmpty()) "" else "\n\n参照資料: " + s.references.joinToString { "${it.name} (file_id: ${it.id})" })
        // Only the attachments that aiReferenceImage accepts go along as files; the rest are
        // dropped here without an error.
        val files = s.attachments.mapNotNull { runCatching { aiReferenceImage(it.name, it.bytes) }.getOrNull() }
        // The empty assistant message goes in now with phase running; run later fills in its text
        // and phase by its id.
        val reply = AiChatMessage("assistant", "", requestId = requestId, phase = "running")
        set(s.copy(
            draft = "", attachments = emptyList(), references = emptyList(), question = null, inputError = "",
            messages = s.messages + AiChatMessage("user", text, requestId = requestId, attachments = attachments) + reply,
        ))
        run(reply.id, requestId, text, files)
    }

    // Resumes a paused request once its screen reported a result (completeUi).
    fun continueRequest() {
        val s = state
        // Resumes the most recent paused assistant message; canContinue is set only by completeUi.
        val message = s.messages.lastOrNull { it.phase == "paused" } ?: return
        val requestId = message.requestId ?: return
        if (s.busy || !s.canContinue || snapshot() == null) return
        // The original user text is sent again together with the screen's result, which completeUi
        // stored in the paused message's context.
        val asked = s.messages.lastOrNull { it.role == "user" && it.requestId == requestId }?.text.orEmpty()
        set(s.copy(messages = s.messages.map { if (it.id == message.id) it.copy(phase = "running", endedAt = null) else it }))
        run(message.id, requestId, "$asked\n\n画面操作の結果: ${message.context}\nこの結果を確認して依頼を続けてください。完了した書込みは再送しません。", emptyList())
    }

    private fun run(messageId: String, requestId: String, prompt: String, files: List<AiReferenceImage>) {
        val start = snapshot() ?: return set(state.copy(stage = "失敗", answer = "Caramelにログインしてください。"))
        val current = ++epoch
        // The first request of a conversation creates the session id.
        val sessionId = state.sessionId.ifEmpty { UUID.randomUUID().toString() }
        // The history leaves out this request's own messages; on a continue that includes the
        // earlier attempt.
        val history = state.messages.filter { it.requestId != requestId }
        set(state.copy(busy = true, sessionId = sessionId, requestId = requestId, stage = "依頼を準備しています", events = emptyList(), canContinue = false, uiWaiting = false, answer = ""))
        // check is passed to every tool and blocking call; it throws InterruptedException once
        // cancel or newer work has changed epoch, or the thread is interrupted, and the run then
        // ends as cancelled.
        val check = { if (epoch != current || Thread.currentThread().isInterrupted) throw InterruptedException() }
        // Web, model and visibility are captured on the calling thread, so changes made in the
        // panel later do not affect this run.
        val web = state.web
        val model = state.model
        val visible = state.opened
        task = worker.submit {
            var phase = "completed"
            var text = ""
            var notice = ""
            var question: AiQuestion? = null
            var ui = ""
            try {
                // A failure to report the start is caught below and ends the request as an error.
                runtime.work(AiWorkEvent(requestId, sessionId, "started", visible))
                // Capabilities are fetched again for each request, so each one sees the current
                // list of actions.
                val actions = capabilities()["actions"]?.jsonObject?.mapValues { it.value.jsonObject }.orEmpty()
                val tools = aiToolDefinitions(actions, uiActions.keys, settings.keys, runtime.documentsSupported, runtime.imagesSupported, false)
                val run = Run(start, check, requestId, messageId, actions, web, model)
                // runTools drives the model loop and calls step for each tool call; its return
                // value is the answer unless a tool set run.message.
                text = runtime.runTools(start.account, model, context(prompt, history, start), web, files, tools, ::progress) { call -> step(run, call) }
                phase = run.phase ?: "completed"
                text = run.message ?: text
                question = run.question
                ui = run.ui
            } catch (error: InterruptedException) {
                phase = "cancelled"
            } catch (error: AiModelUnavailableException) {
                phase = "error"; text = "選んだモデルは利用できません。"; notice = "このモデルは現在利用できません。別のモデルを選んでください。"
            } catch (error: Throwable) {
                phase = "error"
                // The runtime's reasoning_effort_unsupported message is replaced by a readable
                // sentence; any other message is shown as it is.
                text = if (error.message == "reasoning_effort_unsupported") "選んだ推論強度はこのモデルで使えません。" else error.message ?: "依頼を完了できませんでした。"
            }
            // Only the current request reports its end; cancel has already reported a cancelled
            // one.
            if (epoch == current) runCatching { runtime.work(AiWorkEvent(requestId, sessionId, phase, visible)) }
            dispatch {
                // The phase maps to the stage shown; error and any unknown phase show as 失敗.
                if (epoch == current) {
                    // waitingUi is set in the same step as uiWaiting, so a later completeUi finds
                    // both.
                    waitingUi = ui
                    set(state.copy(
                        busy = false, answer = text, question = question, uiWaiting = ui.isNotEmpty(),
                        stage = mapOf("completed" to "完了", "paused" to "続行待ち", "attention" to "回答・確認待ち", "incomplete" to "未完了", "cancelled" to "中断")[phase] ?: "失敗",
                        modelNotice = notice.ifEmpty { state.modelNotice },
                        messages = state.messages.map {
                            if (it.id == messageId) it.copy(text = text, phase = phase, question = question, endedAt = System.currentTimeMillis()) else it
                        },
                    ))
                    // Saved once the request's result is in state.
                    save()
                    // A screen report that arrived while the request was still running is applied
                    // now that uiWaiting is true; completeUi also clears earlyUi.
                    earlyUi?.let { (name, result, success) -> completeUi(name, result, success) }
                }
            }
        }
    }

    /**
     * The prompt is the knowledge context, then the current view, then up to the last 20 earlier
     * messages each cut to 4,000 characters, and finally the request.
     */
    private fun context(prompt: String, history: List<AiChatMessage>, start: AiSnapshot) = buildString {
        append(runtime.knowledgeContext(prompt)).append("\n\n現在の画面: ").append(start.view).append("\n\n")
        if (history.isNotEmpty()) {
            append("これまでの会話:\n")
            history.takeLast(20).forEach { append(if (it.role == "user") "本人: " else "AI: ").append(it.text.take(4_000)).append('\n') }
            append('\n')
        }
        append("依頼: ").append(prompt)
    }

    /**
     * Replaces the operation with the same id, or appends it if new, so each tool call keeps a
     * single record as its status changes.
     */
    private fun operation(messageId: String, operation: AiOperation) = post { s ->
        s.copy(messages = s.messages.map { message ->
            if (message.id != messageId) message
            else if (message.operations.any { it.id == operation.id }) message.copy(operations = message.operations.map { if (it.id == operation.id) operation else it })
            else message.copy(operations = message.operations + operation)
        })
    }

    // One tool call: its operation record goes running → completed, failed or unconfirmed.
    private fun step(run: Run, call: AiToolCall): AiToolReply {
        // A cancelled run stops here before any record is made.
        run.check()
        operation(run.messageId, AiOperation(call.id, call.name))
        progress(actionLabel(call.name))
        return try {
            val reply = tool(run, call)
            // An operation whose screen paused the run stays running until completeUi settles it.
            operation(run.messageId, AiOperation(call.id, call.name, if (run.ui == call.name) "running" else "completed", reply.text.take(120)))
            reply
        } catch (error: InterruptedException) {
            throw error
        } catch (error: Exception) {
            // An error wrapped by a future is unwrapped to its cause before it is classified.
            val failure = (error as? ExecutionException)?.cause ?: error
            // A failure is unconfirmed only for capability actions not marked mutates false, and
            // only when aiMutationOutcomeUnknown says so; every other failure is failed.
            val unknown = run.actions[call.name]?.get("mutates") != JsonPrimitive(false) && call.name in run.actions &&
                failure is Exception && aiMutationOutcomeUnknown(failure)
            val message = failure.message ?: "実行できませんでした。"
            operation(run.messageId, AiOperation(call.id, call.name, if (unknown) "unconfirmed" else "failed", message.take(120)))
            // The error goes back to the model as a tool error instead of ending the run, so the
            // model can respond to it.
            AiToolReply(if (unknown) "結果不明です（$message）。一覧で確認してから判断してください。" else message, isError = true)
        }
    }

    /**
     * Every write and drive read goes through this: the current snapshot must match the start's
     * account, epoch and context, otherwise the tool fails.
     */
    private fun fresh(start: AiSnapshot): AiSnapshot = snapshot()
        ?.takeIf { it.account == start.account && it.epoch == start.epoch && it.context == start.context }
        ?: error("本人またはドライブが変更されました。")

    /**
     * Searched in this run's outputs, then the panel's images, then every message's images and
     * attachments; the first match by id wins.
     */
    private fun image(run: Run, id: String): AiImage? =
        (run.images + state.images + state.messages.flatMap { it.images + it.attachments }).firstOrNull { it.id == id }

    /**
     * An id naming a known image or attachment is read from memory; any other id is resolved as a
     * drive file against a fresh snapshot.
     */
    private fun source(run: Run, id: String): AiFileSource =
        image(run, id)?.let { AiAttachment(it.id, it.name, it.mime, it.png).source() } ?: resolve(fresh(run.start), id, run.check)

    private fun addImage(run: Run, image: AiImage) {
        run.images += image
        // The image is also added to the running assistant message, so it is saved with the
        // conversation.
        post { s -> s.copy(images = s.images + image, messages = s.messages.map { if (it.id == run.messageId) it.copy(images = it.images + image) else it }) }
    }

    /**
     * A missing or empty folder keeps the item only in the conversation, and saved then holds
     * null.
     */
    private fun saved(run: Run, image: AiImage, folder: String?, save: (AiSnapshot, AiImage, String, () -> Unit, (String) -> Unit) -> JsonElement): JsonElement =
        if (folder.isNullOrEmpty()) JsonNull else save(fresh(run.start), image, folder, run.check, ::progress)

    private fun tool(run: Run, call: AiToolCall): AiToolReply {
        val arguments = call.arguments
        fun text(key: String) = arguments[key]?.jsonPrimitive?.content
        // The error names the missing key, and the model receives it as the tool error.
        fun need(key: String) = text(key) ?: error("$key を指定してください。")
        return when (val name = call.name) {
            in AI_USER_CHANGES -> {
                // The action must be granted in capabilities; the email is looked up first so the
                // confirmation is built from the lookup result.
                require(name in run.actions) { "この操作は現在の権限では使えません。" }
                val lookup = execute(buildJsonObject {
                    put("action", "lookup_user")
                    put("arguments", buildJsonObject { put("email", need("email")) })
                }).jsonObject
                // A refusal ends the model loop with stop; approval runs the action as usual.
                if (!confirm(run, call, aiUserConfirmation(run.start, name, arguments, lookup), null)) AiToolReply("本人が変更を取り消しました。", stop = true)
                else action(run, call)
            }
            in run.actions -> {
                // Actions whose capability sets confirm to true ask first, showing the label and
                // the raw arguments.
                if (run.actions.getValue(name)["confirm"] == JsonPrimitive(true) &&
                    !confirm(run, call, null, "${actionLabel(name)}を実行しますか？\n$arguments")) AiToolReply("本人が操作を取り消しました。", stop = true)
                else action(run, call)
            }
            "read_file" -> {
                val source = source(run, need("file_id"))
                // Files that need a converter go through read against a fresh snapshot; others go
                // to inspectAiFile with the runtime's inspector.
                val result = if (aiNeedsConverter(source, arguments)) read(fresh(run.start), source, arguments, run.check)
                else inspectAiFile(source, arguments, run.check, runtime::inspectFile)
                AiToolReply(result.data.toString(), images = result.images)
            }
            "read_knowledge" -> AiToolReply(runtime.readKnowledge(arguments).toString())
            "read_conversation" -> {
                // Pages through the messages 20 at a time: with 45 messages, offset 0 returns
                // items 0 to 19 with next 20, and offset 40 returns 40 to 44 with next null.
                val offset = arguments["offset"]?.jsonPrimitive?.int ?: 0
                // Without request_id every message counts; with it, only that request's messages.
                val items = state.messages.filter { text("request_id") == null || it.requestId == text("request_id") }
                AiToolReply(buildJsonObject {
                    put("total", items.size)
                    put("messages", JsonArray(items.drop(offset).take(20).map { message ->
                        buildJsonObject {
                            put("role", message.role); put("text", message.text.take(4_000)); put("phase", message.phase)
                            put("request_id", message.requestId)
                            put("operations", JsonArray(message.operations.map { buildJsonObject { put("name", it.name); put("status", it.status); put("summary", it.summary) } }))
                        }
                    }))
                    put("next", if (offset + 20 < items.size) JsonPrimitive(offset + 20) else JsonNull)
                }.toString())
            }
            "use_reference_images" -> {
                val ids = arguments.getValue("ids").jsonArray.map { it.jsonPrimitive.content }
                // At most 8 images; each is read with a limit of 16 × 1024 × 1024 bytes and handed
                // back to the model as a reference image.
                require(ids.size <= 8) { "参照画像は8枚までです。" }
                AiToolReply("参照画像を保持しました。", images = ids.map { id -> source(run, id).let { aiReferenceImage(it.name, it.bytes(16L * 1024 * 1024, run.check)) } })
            }
            "read_website" -> {
                require(run.web) { "Web参照が無効です。" }
                val result = AiPublicWeb().read(need("url"), run.check)
                AiToolReply(result.data.toString(), images = result.images)
            }
            "ask_user" -> {
                val question = AiQuestion(need("question"), arguments.getValue("options").jsonArray.map { it.jsonPrimitive.content }.take(8))
                run.question = question
                // The question becomes the answer in the attention phase, and stop ends the loop
                // so the user can reply.
                run.phase = "attention"
                run.message = question.text
                AiToolReply("本人の回答を待ちます。", stop = true)
            }
            "save_attachment" -> {
                // Only attachments already in the conversation can be saved, found by file_id
                // across all messages.
                val file = state.messages.flatMap { it.attachments }.firstOrNull { it.id == need("file_id") } ?: error("会話の添付を確認できません。")
                AiToolReply(uploadFiles(fresh(run.start), file, need("folder_id"), run.check, ::progress).toString())
            }
            "frontend_design" -> AiToolReply(runtime.frontendDesign().toString())
            "create_document" -> {
                // The format is lowercased, so PDF and pdf both work.
                val format = need("format").lowercase()
                val mime = mapOf(
                    "pdf" to "application/pdf", "txt" to "text/plain", "md" to "text/markdown", "csv" to "text/csv",
                    "json" to "application/json", "html" to "text/html", "svg" to "image/svg+xml",
                )[format] ?: error("この形式の資料は作成できません。")
                // PDF is rendered from the title and content; every other format stores the
                // content as UTF-8 text.
                val bytes = if (format == "pdf") RenderPdfRef(runtime)(need("title"), need("content"))
                else need("content").toByteArray(Charsets.UTF_8)
                // The name is the title cut to 80 characters plus the format: title Report with
                // format md gives Report.md.
                val document = AiImage(UUID.randomUUID().toString(), "${need("title").take(80)}.$format", bytes, mime = mime)
                addImage(run, document)
                AiToolReply(buildJsonObject {
                    put("image_id", document.id); put("name", document.name); put("size", document.size)
                    put("saved", saved(run, document, text("folder_id"), saveFiles))
                }.toString())
            }
            "save_generated_image" -> {
                val generated = image(run, need("image_id")) ?: error("生成物のIDを確認できません。")
                AiToolReply(saved(run, generated, need("folder_id"), saveFiles).toString())
            }
            "generate_image" -> {
                // At most 8 PNG images per request; documents of other types made by
                // create_document do not count.
                require(run.images.count { it.mime == "image/png" } < 8) { "画像は1回の依頼で8枚までです。" }
                val references = arguments["reference_file_ids"]?.jsonArray.orEmpty().map { id ->
                    source(run, id.jsonPrimitive.content).let { aiReferenceImage(it.name, it.bytes(16L * 1024 * 1024, run.check)) }
                }
                val png = checkedAiPng(runtime.generateImageWithReferences(run.start.account, run.model, need("prompt"), references, ::progress))
                // Checking after generation means an image that finishes after a cancel is
                // discarded.
                run.check()
                // The given name, or 画像-n where n is one more than the run's image count; .png is
                // ensured once, so cat.png and cat both give cat.png.
                val generated = AiImage(UUID.randomUUID().toString(), (text("name") ?: "画像-${run.images.size + 1}").removeSuffix(".png") + ".png", png)
                addImage(run, generated)
                AiToolReply(buildJsonObject {
                    put("image_id", generated.id); put("name", generated.name)
                    put("saved", saved(run, generated, text("folder_id"), saveFiles))
                }.toString())
            }
            "finish_task" -> {
                run.message = need("message")
                // Any outcome other than completed, including a missing one, ends as incomplete.
                run.phase = if (text("outcome") == "completed") "completed" else "incomplete"
                AiToolReply("終了しました。", stop = true)
            }
            in uiActions -> {
                // The screen opens on the dispatch thread; screens that report back pause the request.
                val opened = CompletableFuture<Unit>()
                // The worker waits on opened until the screen has opened, and an exception from
                // opening it is rethrown on the worker as the tool's failure; earlyUi is cleared
                // so only a report from this screen can be held.
                dispatch { waitingUi = name; earlyUi = null; runCatching { uiActions.getValue(name)(arguments) }.fold({ opened.complete(Unit) }, { opened.completeExceptionally(it) }) }
                try { opened.get() } catch (error: ExecutionException) { throw error.cause ?: error }
                // Only these three screens pause the run and wait for completeUi; any other screen
                // returns at once and the model carries on.
                if (name in setOf("ui_upload_files", "ui_save_file", "ui_feedback")) {
                    run.ui = name
                    run.phase = "paused"
                    AiToolReply("画面を開きました。本人の操作が終わると続行できます。", stop = true)
                } else AiToolReply("${actionLabel(name)}の画面を開きました。")
            }
            in settings -> AiToolReply(settings.getValue(name)(arguments, run.check).toString())
            else -> error("登録していない工具です。")
        }
    }

    // A capability action: the app fills the context, request_id and operation_id its schema names.
    private fun action(run: Run, call: AiToolCall): AiToolReply {
        // The action's input_schema properties decide which of context, request_id and
        // operation_id are added; these override keys of the same name from the model, because the
        // right-hand map wins.
        val properties = run.actions.getValue(call.name)["input_schema"]?.jsonObject?.get("properties")?.jsonObject.orEmpty()
        val start = fresh(run.start)
        val result = execute(buildJsonObject {
            put("action", call.name)
            put("arguments", JsonObject(call.arguments + buildMap {
                if ("context" in properties) start.context?.let { put("context", it) }
                // request_id is new on every call, while operation_id reuses the tool call id.
                if ("request_id" in properties) put("request_id", JsonPrimitive(UUID.randomUUID().toString()))
                if ("operation_id" in properties) put("operation_id", JsonPrimitive(call.id))
            }))
        })
        run.check()
        // A result carrying profile or account_change is passed to apply on the dispatch thread,
        // together with the snapshot the action ran against.
        if (result is JsonObject && ("profile" in result || "account_change" in result)) dispatch { apply(start, result) }
        return AiToolReply(result.toString())
    }

    // Waits on the request's thread until the panel answers confirm(…) or the request is cancelled.
    private fun confirm(run: Run, call: AiToolCall, admin: AiAdminConfirmation?, text: String?): Boolean {
        // Polls every 200 ms so check can end the wait when epoch changes or the thread is
        // interrupted; finally clears the dialog whether it was answered or not.
        val answer = CompletableFuture<Boolean>()
        decision = answer
        operation(run.messageId, AiOperation(call.id, call.name, "confirmation"))
        post { it.copy(adminConfirmation = admin, confirmation = text, stage = "確認待ち") }
        try {
            while (true) {
                run.check()
                try { return answer.get(200, TimeUnit.MILLISECONDS) } catch (_: TimeoutException) { }
            }
        } finally {
            decision = null
            post { it.copy(adminConfirmation = null, confirmation = null) }
        }
    }
    /**
     * Does nothing when no confirmation is pending.
     */
    fun confirm(approved: Boolean) { decision?.complete(approved) }

    fun completeUi(name: String, result: JsonObject, success: Boolean) {
        // Reports from a screen the request is not waiting on are ignored.
        if (waitingUi != name) return
        // If the request has not paused yet, the report is kept in earlyUi and replayed by run
        // once it has.
        if (!state.uiWaiting) return run { earlyUi = Triple(name, result, success) }
        waitingUi = ""
        earlyUi = null
        // Stored on the paused message, where continueRequest reads it.
        val context = buildJsonObject { put("tool", name); put("success", success); put("result", result) }
        set(state.copy(uiWaiting = false, canContinue = true, messages = state.messages.map { message ->
            if (message.phase != "paused" || message.requestId != state.requestId) message
            else message.copy(context = context, operations = message.operations.map {
                // The screen's running operation becomes completed or failed, with the first 120
                // characters of the result as its summary.
                if (it.name == name && it.status == "running") it.copy(status = if (success) "completed" else "failed", summary = result.toString().take(120)) else it
            })
        }))
        save()
    }

    fun checkInterrupted(id: String) {
        set(state.copy(messages = state.messages.map {
            // Marks a message loaded as interrupted as unconfirmed, keeping its text or adding a
            // note to check the outcome.
            if (it.id == id) it.copy(interrupted = false, phase = "unconfirmed", text = it.text.ifBlank { "中断した依頼です。実行記録と一覧で結果を確認してください。" }) else it
        }))
        save()
    }

    fun cancel() {
        // Bumping epoch first turns any completion still in flight into a no-op, even if the
        // worker finishes before the interrupt lands.
        epoch++
        decision?.complete(false)
        // Interrupts the worker thread; the run's check also throws on its next call.
        task?.cancel(true)
        runtime.cancel()
        runCatching(cancelWork)
        val id = state.requestId
        waitingUi = ""
        set(state.copy(busy = false, stage = if (state.busy) "中断" else state.stage, adminConfirmation = null, confirmation = null, uiWaiting = false, canContinue = false,
            messages = state.messages.map { if (it.requestId == id && it.phase in setOf("running", "executing", "paused")) it.copy(phase = "cancelled", endedAt = System.currentTimeMillis()) else it }))
        // Reports the cancel for the last request, whether or not it was still running.
        if (id != null) runCatching { runtime.work(AiWorkEvent(id, state.sessionId, "cancelled", true)) }
    }

    // At logout: the panel starts over for the next account; its saved conversations stay in the store.
    fun reset() {
        cancel()
        session = null
        earlyUi = null
        set(AiState())
    }

    /**
     * After shutdownNow the worker takes no more work.
     */
    override fun close() {
        cancel()
        worker.shutdownNow()
        runtime.close()
    }

    // Saves the open conversation on the AI thread; a failure shows as historyError.
    private fun save() {
        // Takes a copy of state now; the worker saves that copy, so later edits wait for the next
        // save.
        val s = state
        val start = snapshot() ?: return
        // There is nothing to save for a conversation with no id or no messages.
        if (s.sessionId.isEmpty() || s.messages.isEmpty()) return
        set(s.copy(saving = true))
        worker.submit {
            // Reuses the last saved session only if it belongs to the same conversation, keeping
            // the fields not set here.
            val base = session?.takeIf { it.id == s.sessionId } ?: AiSession(id = s.sessionId)
            // The title is the first line of the first user message, up to 40 characters, or else
            // the earlier title.
            val next = base.copy(
                title = s.messages.firstOrNull { it.role == "user" }?.text?.lines()?.firstOrNull()?.take(40) ?: base.title,
                updatedAt = System.currentTimeMillis(), messages = s.messages, draft = s.draft, model = s.model, modelEfforts = mapOf(s.model to s.effort),
            )
            val result = runCatching {
                // session is updated only if this conversation is still open when the save
                // finishes.
                runtime.conversations.save(start.account, next).also { if (it.id == state.sessionId) session = it }.let { it to runtime.conversations.list(start.account) }
            }
            dispatch {
                result.onSuccess { (saved, sessions) ->
                    set(state.copy(saving = false, savedAt = saved.updatedAt, historyError = "", sessions = sessions))
                }.onFailure { set(state.copy(saving = false, historyError = "会話を保存できませんでした。" + it.message.orEmpty())) }
            }
        }
    }
    fun retrySave() = save()

    fun newConversation(discard: Boolean = false) {
        // Refused while busy; a failed save also blocks this unless discard is true, so unsaved
        // messages are dropped only when asked.
        if (state.busy || state.historyError.isNotEmpty() && !discard) return
        session = null
        waitingUi = ""
        set(state.copy(sessionId = "", messages = emptyList(), draft = "", question = null, canContinue = false, uiWaiting = false,
            historyError = "", savedAt = null, images = emptyList(), attachments = emptyList(), references = emptyList(),
            requestId = null, stage = "待機中", answer = ""))
    }

    fun openConversation(id: String) = background("会話を開いています") { start ->
        val loaded = runtime.conversations.load(start.account, id) ?: error("会話が見つかりません。")
        dispatch {
            session = loaded
            waitingUi = ""
            set(state.copy(
                sessionId = loaded.id, draft = loaded.draft, model = loaded.model.takeIf { it in state.models } ?: state.model,
                messages = loaded.messages.map { if (it.phase in setOf("running", "executing")) it.copy(interrupted = true) else it },
                images = loaded.messages.flatMap { it.images }, savedAt = loaded.updatedAt, historyError = "", question = null,
                canContinue = false, uiWaiting = false, requestId = null, stage = "待機中",
            ))
        }
    }

    fun deleteCurrentSession() {
        // Without an open conversation there is nothing to delete.
        val id = state.sessionId.ifEmpty { return }
        background("会話を削除しています") { start ->
            runtime.conversations.delete(start.account, id)
            val sessions = runtime.conversations.list(start.account)
            dispatch { set(state.copy(sessions = sessions, stage = "待機中")) }
        }
        session = null
        set(state.copy(sessionId = "", messages = emptyList(), draft = "", images = emptyList(), question = null, canContinue = false, savedAt = null, historyError = ""))
    }

    // From a work notification: open the panel at the conversation that asked for attention.
    fun revealRequest(sessionId: String, requestId: String) {
        set(state.copy(opened = true))
        // Opens the conversation only if it is not already the one shown.
        if (sessionId.isNotEmpty() && sessionId != state.sessionId) openConversation(sessionId)
    }

    fun addImages(images: List<AiImage>) = set(state.copy(images = state.images + images))

    fun artifact(image: AiImage): AiImage =
        runtime.conversations.artifact(snapshot()?.account ?: error("Caramelにログインしてください。"), state.sessionId, image)

    // An image job from another device (AiImageReceiver), run while the panel is idle.
    fun generateForRemote(prompt: String, progress: (String) -> Unit, references: List<AiReferenceImage>, deliver: (ByteArray) -> Unit) {
        val s = state
        // Refuses unless connected, idle and past the welcome step; the job runs on the caller's
        // thread rather than the worker and marks busy only through post.
        check(s.connected && !s.busy && !s.welcome) { "本人AIが利用中です。" }
        val account = snapshot()?.account ?: error("Caramelにログインしてください。")
        remote = true
        post { it.copy(busy = true, stage = "別の端末の依頼で画像を生成しています") }
        try {
            deliver(runtime.generateImageWithReferences(account, s.model, prompt, references, progress))
        } finally {
            remote = false
            post { it.copy(busy = false, stage = "待機中") }
        }
    }
    /**
     * Has an effect only while a remote job runs.
     */
    fun cancelRemote() { if (remote) runtime.cancel() }

    companion object {
        private val labels = mapOf(
            "root" to "ドライブの最上位を一覧", "files" to "フォルダーを一覧", "lookup_user" to "利用者を確認",
            "set_user_role" to "利用者の役割を変更", "user_lifecycle" to "利用者の利用状態を変更",
            "read_file" to "資料を読取", "read_knowledge" to "実装資料を確認", "read_conversation" to "会話を確認",
            "use_reference_images" to "参照画像を選択", "read_website" to "サイトを参照", "ask_user" to "本人に質問",
            "save_attachment" to "添付を保存", "frontend_design" to "制作方針を確認", "create_document" to "資料を作成",
            "save_generated_image" to "生成物を保存", "generate_image" to "画像を生成", "finish_task" to "結果を確認",
            "ui_open_settings" to "ドライブ設定", "ui_open_trash" to "ごみ箱", "ui_upload_files" to "アップロード",
            "ui_save_file" to "ファイルの保存", "ui_preview_file" to "プレビュー", "ui_share_file" to "共有",
            "ui_versions_file" to "版の履歴", "ui_app_settings" to "アプリの設定", "ui_check_updates" to "更新の確認",
            "ui_manage_usage" to "利用量の管理", "ui_manage_users" to "利用者の管理", "ui_feedback" to "問い合わせ",
            "app_settings_read" to "アプリの設定を確認", "app_settings_update" to "アプリの設定を変更",
        )

        /**
         * An unknown name falls back to the name itself.
         */
        fun actionLabel(name: String): String = labels[name] ?: name
    }
}
