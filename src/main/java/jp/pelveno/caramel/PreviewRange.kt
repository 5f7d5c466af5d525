/*
 * Holds a start and end offset with value-based equality.
 */
package jp.pelveno.caramel

data class PreviewRange(val start: Long, val end: Long)
