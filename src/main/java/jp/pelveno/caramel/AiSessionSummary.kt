package jp.pelveno.caramel

// 本文を含まないセッション一覧用の要約。
data class AiSessionSummary(
    val id: String,
    val title: String,
    val updatedAt: Long,
)
