/*
 * Pairs a parsed JSON object with any reference images read alongside it.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject

data class AiFileRead(
    val data: JsonObject,
    val images: List<AiReferenceImage> = emptyList(),
)
