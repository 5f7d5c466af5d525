package jp.pelveno.caramel

/**
 * Bound reference to renderPdf taking two strings and returning the PDF bytes.
 */
internal class PersonalAiControllerSendExecuteStepDocument(private val receiver: PersonalAiRuntime) : (String, String) -> ByteArray {
    override fun invoke(p1: String, p2: String): ByteArray = receiver.renderPdf(p1, p2)
}
