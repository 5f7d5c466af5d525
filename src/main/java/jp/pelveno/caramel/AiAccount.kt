package jp.pelveno.caramel

// One connected AI account: the id the runtime selects it by and the label shown.
data class AiAccount(val id: String, val label: String)
