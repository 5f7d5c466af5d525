package jp.pelveno.caramel

// A file attached to a message, held in memory with its extension and MIME type.
data class AiDocument(
    val bytes: ByteArray,
    val extension: String,
    val mime: String,
)
