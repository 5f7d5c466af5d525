package jp.pelveno.caramel

/** Result of the exact-size, read-only content comparison. */
enum class StagedContentCondition { MATCHED_AT_OBSERVATION, CONTENT_MISMATCH, LOCAL_CHANGED }
