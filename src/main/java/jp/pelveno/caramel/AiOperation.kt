package jp.pelveno.caramel

import kotlinx.serialization.Serializable

// One tool call of a request: running, completed, failed, unconfirmed or confirmation.
@Serializable
data class AiOperation(val id: String, val name: String, val status: String = "running", val summary: String = "")
