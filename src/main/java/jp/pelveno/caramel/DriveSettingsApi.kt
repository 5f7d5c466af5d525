/*
 * Calls three settings endpoints (read, change and search) by posting a JSON body through
 * ApiClient and decoding the reply with wireJson, after verifyUniqueJsonKeys has run on it. body
 * builds each request with a fresh request id, the caller's AccessContext and a section. Each
 * reply then goes through check and further limits on size and format, and any mismatch throws
 * ContractError. change takes a page returned by read and reuses its context, section and
 * snapshot, so read must come first.
 */
package jp.pelveno.caramel

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DriveSettingsApi(private val api: ApiClient) {
    private fun body(context: AccessContext, section: String) =
        buildJsonObject {
            // A new UUID on every call lets check confirm that the reply belongs to this exact
            // request.
            put("request_id", UUID.randomUUID().toString())
            put("context", wireJson.encodeToJsonElement(AccessContext.serializer(), context))
            put("section", section)
        }

    // The response must echo the request id and the caller's context under schema 1.
    private fun check(
        schema: Int,
        id: String,
        context: AccessContext,
        request: JsonObject,
        expected: AccessContext
    ) {
        // The !! cannot fail for requests made here, because body always puts request_id.
        if (schema != 1 || id != request["request_id"]!!.jsonPrimitive.content || context != expected) {
            throw ContractError()
        }
    }

    fun read(context: AccessContext, section: String, token: String): DriveSettingsPage {
        val request = body(context, section)
        val result = wireJson.decodeFromString(
            DriveSettingsPage.serializer(),
            api.post(
                "/v1/settings",
                request.toString(),
                token,
                2 * 1024 * 1024
            ).let(::verifyUniqueJsonKeys)
        )
        check(result.schemaVersion, result.requestId, result.context, request, context)
        // Duplicate field keys or record ids collapse in toSet, so the size comparison fails. For
        // example, three fields where two share a key give a set of 2, not 3. Records with no "id"
        // all map to null, so two such records also fail. The snapshot must be exactly 64
        // lowercase hex characters.
        if (result.section != section ||
            result.targetUid.isBlank() ||
            result.targetUid.length > 255 ||
            !result.snapshot.matches(Regex("[a-f0-9]{64}")) ||
            result.fields.size > 200 ||
            result.records.size > 1000 ||
            result.fields.map { it.key }.toSet().size != result.fields.size ||
            result.records.map { it["id"] }.toSet().size != result.records.size ||
            result.fields.any { it.kind !in setOf("text", "multiline", "toggle", "number", "color", "frequency", "groups", "permissions") || it.value.length > 16 * 1024 || it.key.isBlank() }
        ) throw ContractError()
        return result
    }

    fun change(
        page: DriveSettingsPage,
        token: String,
        action: String,
        values: Map<String, String>,
        itemId: String,
        secrets: Map<String, String>
    ): Map<String, String> {
        // Map plus lets keys from the right side replace those on the left, but the two key sets
        // here do not overlap, so every entry is kept.
        val request = JsonObject(
            body(page.context, page.section) +
                buildJsonObject {
                    put("operation_id", UUID.randomUUID().toString())
                    // The snapshot from the page that read returned is sent back unchanged with
                    // the change.
                    put("snapshot", page.snapshot)
                    put("action", action)
                    put("item_id", itemId)
                    put("values", JsonObject(values.mapValues { JsonPrimitive(it.value) }))
                    put("secrets", JsonObject(secrets.mapValues { JsonPrimitive(it.value) }))
                }
        )
        val result = wireJson.decodeFromString(
            SettingsChanged.serializer(),
            api.post("/v1/settings/change", request.toString(), token, 64 * 1024)
                .let(::verifyUniqueJsonKeys)
        )
        check(result.schemaVersion, result.requestId, result.context, request, page.context)
        // The reply must report changed = true. An empty secrets map passes, but any key other
        // than totp_secret or backup_codes, or any value over 4096 characters, is rejected.
        if (!result.changed || result.secrets.keys.any { it !in setOf("totp_secret", "backup_codes") } || result.secrets.values.any { it.length > 4096 }) {
            throw ContractError()
        }
        return result.secrets
    }

    fun search(
        context: AccessContext,
        section: String,
        token: String,
        query: String,
        itemId: String
    ): List<ShareCandidate> {
        // Same base body as read, plus the search text and the item id.
        val request = JsonObject(
            body(context, section) +
                mapOf("query" to JsonPrimitive(query), "item_id" to JsonPrimitive(itemId))
        )
        val result = wireJson.decodeFromString(
            SettingsCandidates.serializer(),
            api.post("/v1/settings/search", request.toString(), token)
                .let(::verifyUniqueJsonKeys)
        )
        check(result.schemaVersion, result.requestId, result.context, request, context)
        // There may be at most 200 candidates, each typed user or group with a non-blank id.
        if (result.candidates.size > 200 || result.candidates.any { it.type !in setOf(
                "user", "group"
            ) || it.id.isBlank() }) {
            throw ContractError()
        }
        return result.candidates
    }
}
