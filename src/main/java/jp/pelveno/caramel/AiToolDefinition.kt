/*
 * Describes a tool by its name, its description and a JSON input schema.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class AiToolDefinition(val name: String, val description: String, val inputSchema: JsonObject) {
    /**
     * The schema is nested as an object under inputSchema, next to the name and description
     * strings.
     */
    fun json() = buildJsonObject {
        put("name", name)
        put("description", description)
        put("inputSchema", inputSchema)
    }
}
