/*
 * Builds the list of tool definitions offered to the AI model, each a name, a description and a
 * JSON object schema, and decides whether a failed mutating call leaves its outcome unknown.
 * Action tools come from their supplied input schemas, with the fields the app fills in itself
 * removed. The fixed read tools follow in every mode. The asking, saving, creation and local
 * screen tools are added only outside recovery, and the documents and images flags gate the
 * creation tools. Client tools are cut down to the settings reader in recovery, and finish_task is
 * always added last; names must be unique and the list may hold at most 512 tools.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Any exception that is not an AiKnownFailure counts as an unknown outcome, as does a known
 * failure whose code is one of the transport or response problems listed. For example, code
 * "network" gives true, while a known failure with any code outside the set gives false.
 */
internal fun aiMutationOutcomeUnknown(error: Exception) =
    error !is AiKnownFailure || error.code in setOf(
        "network",
        "http_error",
        "invalid_response",
        "empty_response",
        "response_too_large",
        "outcome_unknown"
    )

/**
 * Every value in actions must be an object containing an object under input_schema, otherwise the
 * lookups below throw. The names in local and client become screen tools and device-settings
 * tools.
 */
internal fun aiToolDefinitions(
    actions: Map<String, JsonObject>,
    local: Set<String>,
    client: Set<String>,
    documents: Boolean,
    images: Boolean,
    recovery: Boolean
): List<AiToolDefinition> {
    fun string() = buildJsonObject { put("type", "string") }
    fun number() = buildJsonObject { put("type", "number") }
    // Minimum 0 keeps offset, page and line arguments non-negative.
    fun integer() = buildJsonObject {
        put("type", "integer")
        put("minimum", 0)
    }
    fun array() = buildJsonObject {
        put("type", "array")
        put("items", string())
    }

    // additionalProperties defaults to false, so the model may send no keys beyond those declared.
    // The required names are not checked against properties.
    fun schema(
        properties: Map<String, JsonElement> = emptyMap(),
        required: List<String> = emptyList(),
        extra: Boolean = false
    ) = buildJsonObject {
        put("type", "object")
        put("properties", JsonObject(properties))
        put("required", JsonArray(required.map { JsonPrimitive(it) }))
        put("additionalProperties", extra)
    }

    val result = mutableListOf<AiToolDefinition>()
    // Throws IllegalArgumentException when the name already exists in the list, including action
    // tools added earlier.
    fun add(
        name: String,
        description: String,
        properties: Map<String, JsonElement> = emptyMap(),
        required: List<String> = emptyList(),
        extra: Boolean = false
    ) {
        require(result.none { it.name == name }) { "工具名が重複しています。" }
        result.add(AiToolDefinition(name, description, schema(properties, required, extra)))
    }

    // Internal fields are filled in by the app, so they are hidden from the tool schema.
    for ((name, action) in actions) {
        val source = action.getValue("input_schema").jsonObject
        val reserved = setOf("context", "request_id", "operation_id")
        // The reserved names are removed from both properties and required, so the model neither
        // sees them nor has to supply them. For example, required ["context","title"] becomes
        // ["title"]. A schema without properties or required yields empty ones.
        val properties = source["properties"]?.jsonObject
            ?.filterKeys { it !in reserved } ?: emptyMap()
        val required = (source["required"]?.jsonArray ?: emptyList())
            .filter { it.jsonPrimitive.content !in reserved }
        // Merging with + keeps the other keys of the source schema and replaces only properties
        // and required. These tools skip add, so their duplicates are caught by the final check.
        result.add(
            AiToolDefinition(
                name,
                PersonalAiController.actionLabel(name) +
                        "。現在の本人と対象の権限で実行し、実結果を返します。",
                JsonObject(
                    source + mapOf(
                        "properties" to JsonObject(properties),
                        "required" to JsonArray(required)
                    )
                )
            )
        )
    }

    add(
        "read_file",
        "添付・参照・一覧・生成物の実IDから資料を実読取します。nextで続読します。",
        mapOf(
            "file_id" to string(),
            "offset" to integer(),
            "page" to integer(),
            "startSeconds" to number(),
            "archivePath" to string()
        ),
        listOf("file_id")
    )
    add(
        "read_knowledge",
        "同梱した実コードをsectionと任意のpath/lineで読みます。",
        mapOf(
            "section" to string(),
            "path" to string(),
            "line" to integer()
        ),
        listOf("section")
    )
    add(
        "read_conversation",
        "保存した会話と操作結果をページ単位で確認します。完了した書込みは再送しません。",
        mapOf(
            "request_id" to string(),
            "offset" to integer()
        )
    )
    add(
        "use_reference_images",
        "今回の推論で保持する実画像IDを選びます。空配列で解除します。",
        mapOf("ids" to array()),
        listOf("ids")
    )
    add(
        "read_website",
        "公開HTTPSサイトの本文・色・画像を読みます。Web有効時だけ接続します。",
        mapOf("url" to string()),
        listOf("url")
    )
    // In recovery, only the read tools, the settings reader and finish_task remain.
    if (!recovery) {
        add(
            "ask_user",
            "未確定の必要条件だけを質問し、2〜8候補と自由入力で本人の回答を待ちます。",
            mapOf(
                "question" to string(),
                "options" to array()
            ),
            listOf("question", "options")
        )

        add(
            "save_attachment",
            "現在・過去の会話添付を原名・原バイトのまま実folder_idへ新規保存します。",
            mapOf(
                "file_id" to string(),
                "folder_id" to string()
            ),
            listOf("file_id", "folder_id")
        )

        if (documents) {
            add(
                "frontend_design",
                "HTML・画面・視覚的な資料などで制作の質を高める際に有用性を判断して呼びます。frontend-designの原文を読み、配色・書体・構造を計画して依頼と照合し、create_documentで実成果物にします。入力の特定文言には依存しません。"
            )
            add(
                "create_document",
                "実読取した内容から資料の実体を作成します。formatはpdf/xlsx/docx/txt/md/csv/json/html/svg。視覚的な制作には必要に応じfrontend_designを先に使います。",
                mapOf(
                    "format" to string(),
                    "title" to string(),
                    "content" to string(),
                    "folder_id" to string()
                ),
                listOf("format", "title", "content")
            )
        }
        // Saving a generated item is offered when either documents or images is enabled.
        if (documents || images) {
            add(
                "save_generated_image",
                "生成した画像・資料の実IDを現在の保存先へ保存し、実結果を返します。",
                mapOf(
                    "image_id" to string(),
                    "folder_id" to string()
                ),
                listOf("image_id", "folder_id")
            )
        }
        if (images){
            add(
                "generate_image",
                "依頼に必要な画像を制作・編集します。1回1枚、最大8枚。任意の実参照IDを使えます。",
                mapOf(
                    "prompt" to string(),
                    "name" to string(),
                    "folder_id" to string(),
                    "reference_file_ids" to array()
                ),
                listOf("prompt")
            )
        }

        // Feedback and the file screen actions get their own schemas. Any other local name gets an
        // empty schema that rejects all arguments.
        for (name in local) when (name) {
            "ui_feedback" -> add(
                name,
                "問い合わせ送信画面へ下書きを渡します。実送信は本人のボタン操作を待ちます。",
                mapOf(
                    "category" to string(),
                    "content" to string()
                ),
                listOf("category", "content")
            )

            "ui_preview_file", "ui_share_file", "ui_versions_file", "ui_save_file" ->
                add(
                    name,
                    PersonalAiController.actionLabel(name) +
                            "。現在の一覧の実file_idを指定し、本人の画面操作を待ちます。",
                    mapOf("file_id" to string()),
                    listOf("file_id")
                )

            else -> add(
                name,
                PersonalAiController.actionLabel(name) +
                        "の画面を開き、本人の実結果を待ちます。"
            )
        }
    }
    // In recovery, every client tool except app_settings_read is dropped.
    val visibleClient = if (recovery) client.filter { it == "app_settings_read" } else client
    for (name in visibleClient) {
        // app_settings_read takes no arguments. Every other client tool declares no properties but
        // allows additional ones, so the model may pass any setting keys.
        add(
            name,
            if (name == "app_settings_read")
                "本人端末の設定とsupportedを実読取します。"
            else
                "app_settings_readで確認した対応項目だけを本人の確認後に変更します。",
            extra = name != "app_settings_read"
        )
    }

    // The outcome enum limits the model to exactly two values.
    add(
        "finish_task",
        "依頼の実結果を確認して終了します。達成時だけcompleted、未保存・未対応・失敗・結果不明はincomplete。保存の成功は実応答で確認します。",
        mapOf(
            "message" to string(),
            "outcome" to buildJsonObject {
                put("type", "string")
                put(
                    "enum",
                    JsonArray(listOf(JsonPrimitive("completed"), JsonPrimitive("incomplete")))
                )
            }
        ),
        listOf("message", "outcome")
    )

    // Checks the whole list, covering action tools that bypassed add; more than 512 tools or any
    // repeated name throws IllegalArgumentException.
    require(result.size <= 512 && result.map { it.name }.distinct().size == result.size)
    return result
}
