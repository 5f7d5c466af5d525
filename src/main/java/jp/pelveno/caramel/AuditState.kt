package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject

/* 画面が見ている監査の状態。*/
data class AuditState(
    val enabled: Boolean = false,
    val opened: Boolean = false,
    val actions: List<String> = emptyList(),
    val busy: Boolean = false,
    val filters: Map<String, String> = emptyMap(),
    val applied: Map<String, String> = emptyMap(),
    val rows: List<JsonObject> = emptyList(),
    val cursor: String? = null,
    val detail: JsonObject? = null,
    val message: String = "",
)
