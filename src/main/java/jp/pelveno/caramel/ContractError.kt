/*
 * An IllegalArgumentException subclass whose message is always the same fixed text.
 */
package jp.pelveno.caramel

class ContractError : IllegalArgumentException("APIの応答を確認できません。")
