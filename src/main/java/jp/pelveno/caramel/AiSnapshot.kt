/*
 * Groups an account, an epoch, an optional context object and a view object.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject

data class AiSnapshot(val account: String, val epoch: String, val context: JsonObject?, val view: JsonObject)
