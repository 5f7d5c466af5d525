package jp.pelveno.caramel

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Whether the source needs conversion: always when an archive path is given,
// otherwise only for the listed document, archive and image extensions.
internal fun aiNeedsConverter(source: AiFileSource, arguments: JsonObject): Boolean {
    // A non-empty archive path forces conversion even for extensions not in the list below.
    if (!arguments["archivePath"]?.jsonArray.isNullOrEmpty()) return true
    // Only the text after the last dot counts, lowercased; a name without a dot is compared whole.
    return source.name.substringAfterLast('.').lowercase() in setOf(
        "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp",
        "rtf", "zip", "epub",
        "jpg", "jpeg", "png", "gif", "webp", "svg", "tif", "tiff", "heic", "heif",
        "ico", "bmp", "psd", "psb", "ai", "eps",
    )
}

// File metadata for an inspection request, with a fresh request id.
internal fun aiInspectionFile(
    context: JsonObject,
    path: List<String>,
    id: String,
    etag: String,
    size: Long,
): JsonObject = buildJsonObject {
    put("request_id", UUID.randomUUID().toString())
    put("context", context)
    put("path", JsonArray(path.map(::JsonPrimitive)))
    put("file_id", id)
    put("etag", etag)
    put("size", size)
    // The range is fixed at offset 0, length 1 whatever the file size.
    put("offset", 0)
    put("length", 1)
}

// Inspection input for one call: the options without file_id, plus either the
// given file metadata or the source attached inline as base64.
internal fun aiInspectionRequest(
    source: AiFileSource,
    arguments: JsonObject,
    file: JsonObject?,
    check: () -> Unit,
): JsonObject {
    // Any argument outside these five keys fails with IllegalArgumentException before the request
    // is built.
    require(arguments.keys.all { it in setOf("file_id", "page", "offset", "startSeconds", "archivePath") })
    return buildJsonObject {
        put("options", JsonObject(arguments.filterKeys { it != "file_id" }))
        if (file != null) put("file", file) else put("attachment", buildJsonObject {
            put("name", source.name)
            put("mime", source.mime)
            // The source is read with a cap of 10,485,760 bytes (10 MiB), with check passed
            // through to the read.
            put("base64", Base64.getEncoder().encodeToString(source.bytes(10_485_760L, check)))
        })
    }
}

// Parses the inspector's response; only schema version 1 with exactly the
// expected top-level keys is accepted.
internal fun aiInspectionResponse(text: String): AiFileRead {
    // Duplicate keys are checked on the raw text, before parsing would silently keep only one
    // value.
    val root = Json.parseToJsonElement(verifyUniqueJsonKeys(text)).jsonObject
    require(root.keys == setOf("schema_version", "result") && root["schema_version"] == JsonPrimitive(1))
    val result = root.getValue("result").jsonObject
    // Text longer than 12,000 characters rejects the whole response.
    require(result.getValue("text").jsonPrimitive.content.length <= 12_000)
    val images = (result["images"]?.jsonArray ?: emptyList()).map { element ->
        val image = element.jsonObject
        val bytes = Base64.getDecoder().decode(image.getValue("base64").jsonPrimitive.content)
        // Each image is checked after decoding, so 750,000 limits decoded bytes, not base64
        // length.
        require(bytes.size <= 750_000)
        aiReferenceImage(
            image.getValue("name").jsonPrimitive.content,
            bytes,
        ).also { require(it.mime == image.getValue("mimeType").jsonPrimitive.content) }
    }
    // More than four images rejects the response, but only after all of them have been decoded.
    require(images.size <= 4)
    // Images go out as a separate list, so the remaining result carries no base64 data.
    return AiFileRead(JsonObject(result.filterKeys { it != "images" }), images)
}
