package jp.pelveno.caramel

/**
 * Fields past models default to empty or false, so only connected and models are required.
 */
data class AiConnection(
    val connected: Boolean,
    val models: List<String>,
    val label: String = "",
    val accounts: List<AiAccount> = emptyList(),
    val accountId: String = "",
    val welcome: Boolean = false,
    // model name -> reasoning levels it accepts; empty when none are known.
    val reasoningEfforts: Map<String, List<String>> = emptyMap(),
)
