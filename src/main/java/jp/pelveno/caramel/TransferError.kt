/*
 * An IllegalStateException subclass that TransferJournal throws whenever one of its checks rejects
 * input or state.
 */
package jp.pelveno.caramel

class TransferError(message: String) : IllegalStateException(message)
