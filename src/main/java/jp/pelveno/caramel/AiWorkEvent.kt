/*
 * Describes one work progress event for a session, with phase and visibility flags.
 */
package jp.pelveno.caramel

data class AiWorkEvent(val id: String, val sessionId: String, val phase: String, val visible: Boolean, val requestId: String = id, val notify: Boolean = true)
