/*
 * Declares a contract exposing a failure's string code.
 */
package jp.pelveno.caramel

interface AiKnownFailure { val code: String }
