/*
 * Fetches one page of activity events after a cursor and rejects any response that fails to echo
 * the request or breaks the paging contract.
 */
package jp.pelveno.caramel

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ActivityApi(private val api: ApiClient) {
    fun read(context: AccessContext, since: Long?, token: String): ActivityPage {
        // A fresh id for each call lets the response be matched to this exact request.
        val requestId = UUID.randomUUID().toString()
        val body = buildJsonObject {
            put("request_id", requestId)
            put("context", wireJson.encodeToJsonElement(AccessContext.serializer(), context))
            put("since", since?.let(::JsonPrimitive) ?: JsonNull)
        }
        val raw = api.post("/v1/activity", body.toString(), token, 256 * 1024)
        val page = wireJson.decodeFromString(ActivityPage.serializer(), verifyUniqueJsonKeys(raw))
        val validOrder = page.events.map { it.id }.distinct().size == page.events.size
        // The cursor may move backward only when the server flags a reset.
        val validCursor = since == null || page.reset || page.cursor >= since
        // Every event must be newer than since, or than 0 when since is null, and no newer than
        // cursor.
        val validEvents = page.events.all { it.id > (since ?: 0L) && it.id <= page.cursor && it.kind in notificationKinds && it.name.length <= 500 }
        val validTime = page.events.all { runCatching { OffsetDateTime.parse(it.occurredAt) }.isSuccess }
        // more is accepted only when since is set and the cursor has advanced past it.
        val validMore = !page.more || (since != null && page.cursor > since)
        if (page.schemaVersion != 1 || page.requestId != requestId || page.context != context ||
            page.cursor < 0 || page.events.size > 100 || !validOrder || !validCursor || !validEvents || !validTime || !validMore) {
            throw ContractError()
        }
        return page
    }
}
