package jp.pelveno.caramel

/** Read-only observation of a retained partial file; this never repairs it. */
enum class StagedPartCondition {
    /**
     * Observed states of the part file, compared with the journal's recorded offset.
     */
    MISSING, RECORDED_PARTIAL, UNRECORDED_BYTES, LOST_RECORDED_BYTES,
    OVERSIZED, FULL_LENGTH_UNVERIFIED, UNSAFE_ENTRY,
}
