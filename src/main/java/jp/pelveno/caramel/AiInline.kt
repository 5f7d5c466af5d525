package jp.pelveno.caramel

// One inline piece of text: its content, its kind and an optional URL.
internal data class AiInline(
    val text: String,
    val kind: String = "text",
    val url: String? = null,
)
