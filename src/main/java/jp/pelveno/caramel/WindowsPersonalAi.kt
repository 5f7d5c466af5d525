/*
 * Runs a personal AI on Windows by starting a bundled Node.js bridge for each request and
 * exchanging newline-delimited JSON with it over stdin and stdout. Each public AI operation builds
 * a JSON payload and goes through request, which writes one request line and then reads event
 * lines: progress messages, tool calls answered in place, a single result, or an error. Running
 * children are kept in a shared concurrent set, and whichever of request or cancel removes a child
 * sends it a cancel line, then kills its process tree if it has not exited within three seconds.
 * Knowledge lookups, file inspection and PDF output are handed to helpers.
 */
package jp.pelveno.caramel

import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.*

class WindowsPersonalAi(
    private val directory: Path = Path.of(
        System.getProperty("compose.application.resources.dir", "build/packaging-resources"),
        "personal-ai"
    ),
    onWork: (AiWorkEvent) -> Unit = {}
) : PersonalAiRuntime {
    // Holds every bridge process that is still running, so that cancel can reach a child while
    // request is blocked reading from it.
    private val processes = ConcurrentHashMap.newKeySet<Process>()
    // Sent as the effort field with tool and reference-image requests, but generateImage does not
    // send it.
    private var effort: String = "xhigh"
    // The DPAPI-keyed store works only on Windows; elsewhere conversations are kept in memory.
    override val conversations: AiConversationStore by lazy { if (isWindows()) windowsAiConversationStore() else MemoryAiConversationStore() }
    override val documentsSupported = true
    override val imagesSupported = true
    private val media: WindowsAiMedia by lazy { WindowsAiMedia() }
    private val work = WindowsAiWork(onWork)
    // Any failure to read or parse the bundled JSON becomes one IllegalStateException, and because
    // a Kotlin lazy does not store a thrown exception, the next access tries again.
    private val knowledge: AiKnowledge by lazy {
        runCatching { AiKnowledge(Files.readString(directory.resolve("implementation-knowledge.json"))) }
            .getOrElse { throw IllegalStateException("同梱実装資料を確認できません。アプリの更新を確認してください。") }
    }

    // Only a LinkageError from the media engine is turned into the message about the reading
    // engine, and any other exception passes through unchanged.
    override fun inspectFile(source: AiFileSource, arguments: JsonObject, check: () -> Unit) = try {
        media.inspect(source, arguments, check)
    } catch (_: LinkageError) {
        throw IllegalStateException("資料の読取エンジンを起動できません。配布版の更新と実行環境を確認してください。未読です。")
    }

    override fun work(event: AiWorkEvent) { work.accept(event) }
    override fun close() { cancel(); work.close() }
    // Any name outside the three throws IllegalArgumentException and leaves the previous effort in
    // place.
    override fun configure(effort: String) { require(effort in listOf("xhigh", "max", "ultra")); this.effort = effort }
    override fun knowledgeContext(request: String) = knowledge.context(request)
    override fun readKnowledge(arguments: JsonObject) = knowledge.read(arguments)
    override fun frontendDesign() = knowledge.frontendDesign()
    override fun renderPdf(title: String, content: String) = createAiPdf(title, content)

    // 要求ごとに同梱のNode.jsブリッジを起動し、NDJSONの行で要求と応答をやり取りする。
    private fun request(
        account: String,
        method: String,
        progress: (String) -> Unit,
        values: JsonObject = JsonObject(emptyMap()),
        executeTool: ((AiToolCall) -> AiToolReply)? = null
    ): JsonObject {
        // Both bundled files must exist before anything is launched, and if either is missing the
        // call fails with IllegalArgumentException.
        require(Files.isRegularFile(directory.resolve("node.exe")) && Files.isRegularFile(directory.resolve("bridge.mjs"))) {
            "本人AIの実行環境がありません。配布版のアプリを更新してください。"
        }
        val builder = ProcessBuilder(directory.resolve("node.exe").toString(), directory.resolve("bridge.mjs").toString())
            .directory(directory.toFile())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        val allowed = setOf(
            "PATH", "SYSTEMROOT", "WINDIR", "COMSPEC", "USERPROFILE", "APPDATA", "LOCALAPPDATA",
            "TEMP", "TMP", "HOME", "HTTPS_PROXY", "HTTP_PROXY", "NO_PROXY"
        )
        // Names are compared in upper case because Windows variable names such as Path vary in
        // case, and every variable outside the allowlist is dropped from the child's environment.
        builder.environment().keys.removeIf { it.uppercase(Locale.ROOT) !in allowed }
        val child = builder.start()
        processes += child
        try {
            // Map plus lets the right side win, so account and method override any keys with the
            // same names in values.
            val body = JsonObject(values + mapOf("account" to JsonPrimitive(account), "method" to JsonPrimitive(method)))
            child.outputStream.write((body.toString() + "\n").toByteArray(Charsets.UTF_8))
            child.outputStream.flush()
            var result: JsonObject? = null
            child.inputStream.reader(Charsets.UTF_8).buffered().use { reader ->
                while (true) {
                    val line = StringBuilder()
                    // The cap counts characters read, not bytes. Image replies carry base64 image
                    // data and get 23,000,000, while all other methods get 2,000,000.
                    val maxBytes = if (method == "image") 23_000_000 else 2_000_000
                    while (true) {
                        val next = reader.read()
                        if (next < 0 || next == '\n'.code) break
                        // The check runs before appending, so a line may hold exactly maxBytes
                        // characters, and only one more character before the newline throws.
                        if (line.length >= maxBytes) error("本人AIの応答が大きすぎます。")
                        line.append(next.toChar())
                    }
                    // End of stream and a blank line both end the loop, so a blank line from the
                    // bridge stops reading early.
                    if (line.isEmpty()) break
                    if (Thread.currentThread().isInterrupted) throw InterruptedException()
                    // The raw line passes through verifyUniqueJsonKeys before parsing, and a value
                    // that is not a JSON object makes jsonObject throw.
                    val event = Json.parseToJsonElement(verifyUniqueJsonKeys(line.toString())).jsonObject
                    when (event["type"]?.jsonPrimitive?.content) {
                        "progress" -> progress(event.getValue("message").jsonPrimitive.content)
                        "tool_call" -> {
                            val execute = executeTool
                                ?: error("登録していない工具の要求です。")
                            val call = event.getValue("call").jsonObject
                            // The tool runs on the calling thread while the bridge waits. Its
                            // reply goes back as a tool_result line that carries the event's id,
                            // not the call's id.
                            val reply = execute(
                                AiToolCall(
                                    call.getValue("id").jsonPrimitive.content,
                                    call.getValue("name").jsonPrimitive.content,
                                    call.getValue("arguments").jsonObject
                                )
                            )
                            val response = buildJsonObject {
                                put("type", "tool_result")
                                put("id", event.getValue("id"))
                                put("reply", reply.json())
                            }
                            child.outputStream.write((response.toString() + "\n").toByteArray(Charsets.UTF_8))
                            child.outputStream.flush()
                        }
                        "result" -> { check(result == null); result = event.getValue("value").jsonObject }
                        "error" -> {
                            // model_unavailable becomes AiModelUnavailableException,
                            // reasoning_effort_unsupported becomes an IllegalStateException whose
                            // message is the code itself, and every other error uses the bridge's
                            // message.
                            if (event["code"] == JsonPrimitive("model_unavailable")) {
                                throw AiModelUnavailableException()
                            }
                            if (event["code"] == JsonPrimitive("reasoning_effort_unsupported")) {
                                throw IllegalStateException("reasoning_effort_unsupported")
                            }
                            error(event.getValue("message").jsonPrimitive.content)
                        }
                        else -> error("本人AIの応答を確認できません。")
                    }
                }
            }
            // The call reaches this point only at end of stream. A nonzero exit code or a missing
            // result both fail with the same message.
            if (child.waitFor() != 0) error("本人AIの接続が途中で終了しました。")
            return result ?: error("本人AIの接続が途中で終了しました。")
        } finally {
            // Whoever removes the child from the set retires it, so this and cancel() never retire
            // the same process a second time.
            if (processes.remove(child)) retire(child)
        }
    }
    override fun connection(account: String, login: Boolean, progress: (String) -> Unit): AiConnection {
        // label defaults to an empty string, welcome to false, and reasoningEfforts to an empty
        // map when the bridge leaves them out.
        val result = request(account, "connection", progress, buildJsonObject { put("login", login) })
        return AiConnection(
            result.getValue("connected").jsonPrimitive.boolean,
            result.getValue("models").jsonArray.map { it.jsonPrimitive.content },
            result["label"]?.jsonPrimitive?.content.orEmpty(),
            welcome = result["welcome"]?.jsonPrimitive?.boolean ?: false,
            reasoningEfforts = result["reasoningEfforts"]?.jsonObject?.mapValues { (_, value) -> value.jsonArray.map { it.jsonPrimitive.content } }.orEmpty()
        )
    }

    override fun runTools(
        account: String,
        model: String,
        prompt: String,
        web: Boolean,
        files: List<AiReferenceImage>,
        tools: List<AiToolDefinition>,
        progress: (String) -> Unit,
        execute: (AiToolCall) -> AiToolReply
    ): String {
        val values = buildJsonObject {
            put("model", model)
            put("prompt", prompt)
            put("web", web)
            put("effort", effort)
            put("tools", JsonArray(tools.map { it.json() }))
            // Files go inline as base64, which grows them by about a third, so 3,000,000 bytes
            // become 4,000,000 characters in the request line.
            put("files", JsonArray(files.map { file -> buildJsonObject {
                put("name", file.name)
                put("mime", file.mime)
                put("base64", Base64.getEncoder().encodeToString(file.bytes))
            } }))
        }
        return request(account, "tools", progress, values, execute).getValue("text").jsonPrimitive.content
    }

    override fun generateImage(account: String, model: String, prompt: String, progress: (String) -> Unit): ByteArray {
        val values = buildJsonObject { put("model", model); put("prompt", prompt) }
        // The base64 field is decoded and passed through checkedAiPng before it is returned.
        return Base64.getDecoder().decode(request(account, "image", progress, values).getValue("base64").jsonPrimitive.content)
            .let(::checkedAiPng)
    }

    override fun generateImageWithReferences(
        account: String,
        model: String,
        prompt: String,
        references: List<AiReferenceImage>,
        progress: (String) -> Unit
    ): ByteArray {
        // Allows at most 8 references and 16,777,216 raw bytes in total, which is about 22.4
        // million characters once encoded as base64.
        require(references.size <= 8 && references.sumOf { it.bytes.size } <= 16_777_216)
        val values = buildJsonObject {
            put("model", model)
            put("prompt", prompt)
            put("effort", effort)
            put("references", buildJsonArray {
                references.forEach { image -> add(buildJsonObject {
                    put("mime", image.mime)
                    put("base64", Base64.getEncoder().encodeToString(image.bytes))
                }) }
            })
        }
        return Base64.getDecoder().decode(
            request(account, "image", progress, values).getValue("base64").jsonPrimitive.content
        ).let(::checkedAiPng)
    }

    // The returned object is discarded, but request still fails if the bridge exits without
    // sending a result.
    override fun disconnect(account: String) { request(account, "disconnect", {}) }
    override fun acknowledge(account: String) { request(account, "acknowledge", {}) }

    // 子プロセスの子孫も明示的に停止する。
    private fun stop(child: Process) {
        // Descendants are collected and force-killed before the child itself, while the child is
        // still alive and they can be found through it.
        child.toHandle().descendants().use { descendants ->
            descendants.forEach { handle -> handle.destroyForcibly() }
        }
        child.destroyForcibly()
    }

    private fun retire(child: Process) {
        // A write failure, such as a pipe the child has already closed, is ignored so that the
        // timed wait still runs.
        runCatching {
            child.outputStream.write("{\"cancel\":true}\n".toByteArray(Charsets.UTF_8))
            child.outputStream.flush()
        }
        // The wait runs on the common pool so that the caller does not block. The child gets 3
        // seconds to exit after the cancel line before its whole process tree is killed.
        CompletableFuture.runAsync { if (!child.waitFor(3, TimeUnit.SECONDS)) stop(child) }
    }

    override fun cancel() {
        // Iterates over a snapshot so that concurrent removals do not disturb the loop, and only a
        // child this call actually removes is retired.
        processes.toList().forEach { child -> if (processes.remove(child)) retire(child) }
    }
}
