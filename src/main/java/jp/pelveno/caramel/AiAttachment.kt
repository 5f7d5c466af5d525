/*
 * Holds named file bytes with a MIME type, with a random UUID id by default.
 */
package jp.pelveno.caramel

import java.util.UUID

data class AiAttachment(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val mime: String,
    val bytes: ByteArray,
)
