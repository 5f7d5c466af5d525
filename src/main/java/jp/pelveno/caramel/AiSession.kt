/*
 * Holds one chat conversation as an immutable serializable record, where each instance built
 * without arguments gets a fresh random UUID and the current time.
 */
package jp.pelveno.caramel

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When decoding, any absent field takes its default.
 */
@Serializable
data class AiSession(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "新しい会話",
    val updatedAt: Long = System.currentTimeMillis(),
    val messages: List<AiChatMessage> = emptyList(),
    val draft: String = "",
    val revision: Long = 0,
    val checkpoint: JsonObject? = null,
    // セッション固有のモデル設定。空文字は未選択。
    val model: String = "",
    val modelEfforts: Map<String, String> = emptyMap(),
)
