/*
 * Holds the feedback form's state as one immutable value; each new instance draws a fresh random
 * requestId, while copy() keeps the existing one.
 */
package jp.pelveno.caramel

import java.util.UUID

data class FeedbackState(
    val opened: Boolean = false,
    val busy: Boolean = false,
    val sender: FeedbackSender? = null,
    val category: String = "inquiry",
    val content: String = "",
    val image: FeedbackImage? = null,
    val requestId: String = UUID.randomUUID().toString(),
    val status: String = "draft",
    val message: String = "",
)
