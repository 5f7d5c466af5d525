package jp.pelveno.caramel

/**
 * Bound reference to renderPdf taking two strings and returning the PDF bytes; arity 2 must match
 * the signature string.
 */
private class PersonalAiControllerSendExecuteStepDocument(receiver: PersonalAiRuntime) : kotlin.jvm.internal.FunctionReferenceImpl(2, receiver, PersonalAiRuntime::class.java, "renderPdf", "renderPdf(Ljava/lang/String;Ljava/lang/String;)[B", 0), kotlin.jvm.functions.Function2<String, String, ByteArray> {
    override fun invoke(p1: String, p2: String): ByteArray = (receiver as PersonalAiRuntime).renderPdf(p1, p2)
}
