/*
 * Pairs a call id and a tool name with arguments given as a JSON object.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject

data class AiToolCall(val id: String, val name: String, val arguments: JsonObject)
