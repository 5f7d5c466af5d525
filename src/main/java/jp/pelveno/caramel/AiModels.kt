package jp.pelveno.caramel

// The model id as shown; an empty id reads as not chosen.
fun aiModelLabel(model: String): String = model.ifBlank { "モデル未選択" }

// The models the account offers, plus the chosen one even when it is no longer offered.
fun aiModelChoices(state: AiState): List<String> = (state.models + state.model).filter { it.isNotBlank() }.distinct()

fun modelAvailable(state: AiState): Boolean = state.model in state.models

// With no levels known for the model, every level is offered.
fun supportsEffort(state: AiState, effort: String): Boolean =
    state.reasoningEfforts[state.model]?.let { effort in it } ?: true
