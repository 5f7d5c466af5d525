/*
 * Default AI UI action that rejects every call by throwing IllegalStateException.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject

object UnsupportedAiUiAction : (String, JsonObject) -> Unit {
    override fun invoke(name: String, args: JsonObject) {
        error("操作画面を開けません。")
    }
}
