package jp.pelveno.caramel

/**
 * Bound reference to renderPdf taking two strings and returning the PDF bytes.
 */
internal class RenderPdfRef(private val receiver: PersonalAiRuntime) : (String, String) -> ByteArray {
    override fun invoke(title: String, content: String): ByteArray = receiver.renderPdf(title, content)
}
