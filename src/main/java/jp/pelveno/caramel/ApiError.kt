/*
 * Runtime failure carrying a known failure code, also used as its message.
 */
package jp.pelveno.caramel

class ApiError(override val code: String) : RuntimeException(code), AiKnownFailure
