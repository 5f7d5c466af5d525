/*
 * Argument exception carrying the user-facing reason a drop was rejected.
 */
package jp.pelveno.caramel

class UploadIntakeError(message: String) : IllegalArgumentException(message)
