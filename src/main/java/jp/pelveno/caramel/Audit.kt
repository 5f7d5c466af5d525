/*
 * Turns audit rows held as JSON objects into display strings. auditText and auditPart read one key
 * and return an empty string or an empty object when the key is missing or holds another JSON
 * kind. The row formatters build on these two readers and fall back to fixed labels. AUDIT_FIELDS
 * keeps the filter keys in insertion order with their display names.
 */
package jp.pelveno.caramel

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/* ── 監査 service ── */

val auditJson = Json { prettyPrint = true }

/* 監査の絞り込み項目と、その表示名。 */
val AUDIT_FIELDS = linkedMapOf(
    "action" to "操作",
    "severity" to "重要度",
    "source" to "操作元",
    "actor_uid" to "実行者ID・メール",
    "target_id" to "対象ID",
    "scope_id" to "割当ID",
    "start_date" to "開始日時",
    "end_date" to "終了日時",
    "query" to "検索",
)

internal fun JsonObject.auditText(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

internal fun JsonObject.auditPart(key: String): JsonObject =
    (this[key] as? JsonObject) ?: JsonObject(emptyMap())

internal fun auditTime(row: JsonObject): String =
    runCatching {
        // A missing or non-numeric timestamp makes toLong throw, so the dash is shown; for
        // example, 0 formats as 1970/01/01 00:00:00 in a UTC zone.
        Instant.ofEpochMilli(row.auditText("timestamp").toLong())
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"))
    }.getOrDefault("—")

internal fun auditActor(row: JsonObject): String {
    val actor = row.auditPart("actor")
    // Tries email, then display name, then uid, and treats blank values as missing.
    return actor.auditText("email").ifBlank {
        actor.auditText("display_name").ifBlank {
            actor.auditText("uid").ifBlank { "本人不明" }
        }
    }
}

internal fun auditTarget(row: JsonObject): String {
    val target = row.auditPart("target")
    return target.auditText("title").ifBlank {
        target.auditText("id").ifBlank { "—" }
    }
}

internal fun auditSeverity(row: JsonObject): String = when (row.auditText("severity")) {
    "critical" -> "重大"
    "warn" -> "警告"
    else -> "情報"
}

internal fun auditResult(row: JsonObject): String = when (row.auditText("result")) {
    "succeeded" -> "成功"
    "failed" -> "失敗"
    else -> "結果不明"
}
