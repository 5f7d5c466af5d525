/*
 * Defines the contract for an AI backend. Only connection, disconnect and cancel must be
 * implemented. Every other member defaults to a no-op, a fallback, or an error carrying a
 * user-facing message. The flags imagesSupported, documentsSupported and multipleAccounts default
 * to false and tell callers which optional operations an implementation really provides. close
 * simply cancels.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

interface PersonalAiRuntime : AutoCloseable {
    fun connection(account: String, login: Boolean, progress: (String) -> Unit): AiConnection

    /**
     * The default getter builds a new MemoryAiConversationStore on every read, so nothing persists
     * between reads unless an implementation overrides it.
     */
    val conversations: AiConversationStore
        get() = MemoryAiConversationStore()

    /**
     * By default every file is treated as an image. At most 16 MiB is read through source.bytes
     * with the check callback, and aiReferenceImage throws for non-image content. The JSON reports
     * the method "image" and a null next.
     */
    fun inspectFile(
        source: AiFileSource,
        arguments: JsonObject,
        check: () -> Unit,
    ): AiFileRead = AiFileRead(
        buildJsonObject {
            put("name", source.name)
            put("method", "image")
            put("next", JsonNull)
        },
        listOf(aiReferenceImage(source.name, source.bytes(16L * 1024 * 1024, check))),
    )

    fun work(event: AiWorkEvent) = Unit

    val imagesSupported: Boolean
        get() = false

    fun generateImage(account: String, model: String, prompt: String, progress: (String) -> Unit): ByteArray =
        error("画像生成へ接続できません。")

    /**
     * The default accepts only an empty reference list and throws IllegalArgumentException
     * otherwise. It then delegates to generateImage, which itself throws unless overridden.
     */
    fun generateImageWithReferences(
        account: String,
        model: String,
        prompt: String,
        references: List<AiReferenceImage>,
        progress: (String) -> Unit,
    ): ByteArray {
        require(references.isEmpty())
        return generateImage(account, model, prompt, progress)
    }

    fun knowledgeContext(request: String): String = ""

    fun readKnowledge(arguments: JsonObject): JsonElement = error("同梱実装資料を確認できません。")

    val documentsSupported: Boolean
        get() = false

    /**
     * The default throws. Implementations pass each tool call to execute and return the final
     * text.
     */
    fun runTools(
        account: String,
        model: String,
        prompt: String,
        web: Boolean,
        files: List<AiReferenceImage>,
        tools: List<AiToolDefinition>,
        progress: (String) -> Unit,
        execute: (AiToolCall) -> AiToolReply,
    ): String = error("実行工具に対応したアプリへ更新してください。")

    fun frontendDesign(): JsonElement = error("同梱frontend-designを確認できません。")

    fun renderPdf(title: String, content: String): ByteArray = error("PDFの作成には対応していません。")

    fun configure(effort: String) = Unit
    fun disconnect(account: String)
    val multipleAccounts: Boolean
        get() = false
    /**
     * Adding an account defaults to opening a connection with login forced to true.
     */
    fun addAccount(account: String, progress: (String) -> Unit): AiConnection =
        connection(account, true, progress)

    fun selectAccount(account: String, registration: String): AiConnection = error("接続を選び直してください。")
    fun acknowledge(account: String) = Unit
    fun cancel()
    override fun close() = cancel()
}
