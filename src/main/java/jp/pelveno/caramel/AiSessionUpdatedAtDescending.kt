package jp.pelveno.caramel

/** Newest session first, ordered by the numeric `updatedAt` value. */
class AiSessionUpdatedAtDescending : Comparator<AiSessionSummary> {
  /**
   * Operands are swapped to sort descending; equal updatedAt values compare as zero, keeping their
   * relative order in stable sorts.
   */
  override fun compare(a: AiSessionSummary, b: AiSessionSummary): Int = b.updatedAt.compareTo(a.updatedAt)
}
