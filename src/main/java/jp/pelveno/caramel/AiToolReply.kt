/*
 * Turns a tool result into a JSON object holding the isError and stop flags and a content array of
 * text and image entries.
 */
package jp.pelveno.caramel

import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

data class AiToolReply(val text: String, val isError: Boolean = false, val stop: Boolean = false, val images: List<AiReferenceImage> = emptyList()) {
    fun json(): JsonObject = buildJsonObject {
        put("isError", isError)
        put("stop", stop)
        putJsonArray("content") {
            // The text entry always comes first, even when the text is empty, followed by one
            // entry per image in list order.
            addJsonObject {
                put("type", "text")
                put("text", text)
            }
            images.forEach {
                addJsonObject {
                    put("type", "image")
                    // Each image is inlined as a data URL built from its mime type and the
                    // standard Base64 of its raw bytes.
                    put("url", "data:${it.mime};base64,${Base64.getEncoder().encodeToString(it.bytes)}")
                }
            }
        }
    }
}
