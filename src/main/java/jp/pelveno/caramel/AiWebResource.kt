/*
 * Holds a fetched web resource: its address, MIME type and raw bytes.
 */
package jp.pelveno.caramel

import java.net.URI

data class AiWebResource(val url: URI, val mime: String, val bytes: ByteArray)
