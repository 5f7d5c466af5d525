/*
 * Holds one serializable chat message: role and text plus optional images, attachments,
 * operations, a question and timing, with defaults for omitted fields.
 */
package jp.pelveno.caramel

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A missing id or startedAt is filled in at construction, so decoding JSON without them gives a
 * new random id and the current time on each decode.
 */
@Serializable
data class AiChatMessage(
    val role: String,
    val text: String,
    val id: String = UUID.randomUUID().toString(),
    val requestId: String? = null,
    val images: List<AiImage> = emptyList(),
    val operations: List<AiOperation> = emptyList(),
    val phase: String = "completed",
    val startedAt: Long = System.currentTimeMillis(),
    val endedAt: Long? = null,
    val context: JsonObject? = null,
    val interrupted: Boolean = false,
    val question: AiQuestion? = null,
    val attachments: List<AiImage> = emptyList(),
)
