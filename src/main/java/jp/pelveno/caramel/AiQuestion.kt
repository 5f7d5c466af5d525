package jp.pelveno.caramel

import kotlinx.serialization.Serializable

// A question from ask_user: the text and the 2–8 options offered; the answer is the next request.
@Serializable
data class AiQuestion(val text: String, val options: List<String>)
