/*
 * Exposes controller.clearVersions as a bound no-argument callback for UI handlers.
 */
package jp.pelveno.caramel

internal fun clearVersionsAction(controller: DesktopController): () -> Unit = controller::clearVersions
