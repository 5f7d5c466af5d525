package jp.pelveno.caramel

// A drive file chosen from the listing for the next request.
data class AiFileReference(val id: String, val name: String)
