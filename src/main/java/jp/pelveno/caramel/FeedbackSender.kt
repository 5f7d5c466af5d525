package jp.pelveno.caramel

/**
 * Account identity attached to a feedback report.
 */
data class FeedbackSender(
    val account: String,
    val name: String,
    val email: String,
)
