/*
 * Wraps three POST endpoints (storage usage, trash listing, trash changes), each sent with a fresh
 * random request_id and the caller's access context. Every reply is checked for duplicate keys
 * before decoding, then check throws ContractError unless the reply echoes what was sent.
 */
package jp.pelveno.caramel

import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.text.Regex

class DriveResourcesApi(private val api: ApiClient) {
    private fun request(context: AccessContext) = buildJsonObject {
        put("request_id", UUID.randomUUID().toString()); put("context", wireJson.encodeToJsonElement(AccessContext.serializer(), context))
    }

    /**
     * Passes only if schema is 1, the reply's request_id equals the one in the sent body, and the
     * returned context equals the caller's.
     */
    private fun check(schema: Int, requestId: String, context: AccessContext, body: JsonObject, expected: AccessContext) {
        if (schema != 1 || requestId != body["request_id"]!!.jsonPrimitive.content || context != expected)
            throw ContractError()
    }

    fun storage(context: AccessContext, token: String): StorageUsage {
        val body = request(context)
        val result = wireJson.decodeFromString<StorageUsage>(verifyUniqueJsonKeys(api.post("/v1/files/storage", body.toString(), token)))
        check(result.schema, result.requestId, result.context, body, context)
        // Sizes must stay within the range of exactly representable JSON integers.
        if (listOfNotNull(result.used, result.total, result.free).any { it < 0 || it > 9_007_199_254_740_991L }) throw ContractError()
        return result
    }

    fun trash(context: AccessContext, token: String, cursor: String?): TrashPage {
        // The cursor key is always present; on the first page a null cursor is sent as JSON null
        // rather than left out.
        val body = JsonObject(request(context) + ("cursor" to (cursor?.let { JsonPrimitive(it) } ?: JsonNull)))
        val result = wireJson.decodeFromString<TrashPage>(verifyUniqueJsonKeys(api.post("/v1/files/trash/list", body.toString(), token, 2_097_152)))
        check(result.schema, result.requestId, result.context, body, context)
        // The snapshot must be exactly 64 lowercase hex characters, item ids must be unique, and
        // any item marked operable must carry a non-blank token.
        if (!Regex("[a-f0-9]{64}").matches(result.snapshot) || result.items.size > 100 || result.total !in 0..20_000 ||
            result.items.map { it.id }.distinct().size != result.items.size ||
            !result.items.all { !it.name.isBlank() && it.name.length <= 255 && it.location.length <= 4096 && it.token.length <= 16384 && (!it.canOperate || it.token.isNotBlank()) && it.deletedAt.toLongOrNull() != null }
        ) throw ContractError()
        return result
    }

    fun change(context: AccessContext, token: String, entry: TrashEntry, action: String) {
        val body = JsonObject(request(context) + buildJsonObject {
            put("operation_id", UUID.randomUUID().toString()); put("action", action)
            // Only delete sends the item's name as confirmation; every other action sends an empty
            // string.
            put("item_token", entry.token); put("confirm_name", if (action == "delete") entry.name else "")
        })
        val result = wireJson.decodeFromString<SettingsChanged>(verifyUniqueJsonKeys(api.post("/v1/files/trash/change", body.toString(), token)))
        check(result.schemaVersion, result.requestId, result.context, body, context)
        // A reply that decodes and checks out but reports no change is still treated as a contract
        // failure.
        if (!result.changed) throw ContractError()
    }
}
