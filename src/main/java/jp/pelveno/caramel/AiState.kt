/*
 * Holds the whole state of an AI chat panel as one immutable value, covering connection and busy
 * flags, model and account choices, chat messages, sessions, attachments and open confirmations.
 * Every property has a default, so AiState() gives a starting state, and because all properties
 * are val, a changed state comes from copy.
 */
package jp.pelveno.caramel

/**
 * Nullable properties such as confirmation, question and requestId default to null rather than an
 * empty value. The non-empty defaults are web = true, effort = "xhigh" and the stage label. As a
 * data class, equals compares every property, and it compares lists and maps by their contents.
 */
data class AiState(
    val opened: Boolean = false, val busy: Boolean = false, val connected: Boolean = false,
    val models: List<String> = emptyList(), val model: String = "", val label: String = "",
    val stage: String = "待機中", val answer: String = "",
    val events: List<String> = emptyList(), val confirmation: String? = null,
    val accounts: List<AiAccount> = emptyList(), val accountId: String = "",
    val welcome: Boolean = false, val web: Boolean = true,
    val images: List<AiImage> = emptyList(), val imageFolders: AiImageFolders? = null,
    val messages: List<AiChatMessage> = emptyList(), val question: AiQuestion? = null,
    val historyTrimmed: Boolean = false, val effort: String = "xhigh",
    val settingsOpened: Boolean = false, val sessionId: String = "",
    val sessions: List<AiSessionSummary> = emptyList(), val draft: String = "",
    val historyError: String = "", val savedAt: Long? = null, val saving: Boolean = false,
    val attachments: List<AiAttachment> = emptyList(),
    val references: List<AiFileReference> = emptyList(),
    val requestId: String? = null, val reading: Boolean = false,
    val canContinue: Boolean = false, val inputError: String = "",
    val uiWaiting: Boolean = false,
    val reasoningEfforts: Map<String, List<String>> = emptyMap(),
    val adminConfirmation: AiAdminConfirmation? = null,
    val modelNotice: String = "",
)
