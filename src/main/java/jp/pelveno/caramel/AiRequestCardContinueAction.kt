/*
 * Adapts a controller into a plain function that continues its request.
 */
package jp.pelveno.caramel

private class AiRequestCardContinueAction(
    private val controller: PersonalAiController,
) : () -> Unit {
    override fun invoke() = controller.continueRequest()
}
