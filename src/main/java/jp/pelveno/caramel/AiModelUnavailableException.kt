package jp.pelveno.caramel

/** 選んだモデルが利用できないことを表す例外。 */
class AiModelUnavailableException : IllegalStateException("model_unavailable")
