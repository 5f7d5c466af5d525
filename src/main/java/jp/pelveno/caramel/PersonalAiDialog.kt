/*
 * Fetches an image's artifact from the controller on the IO dispatcher and publishes the result as
 * produced state.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ProduceStateScope<AiImage?>.loadArtifact(controller: PersonalAiController, image: AiImage, failure: MutableState<String>) {
    value = withContext(Dispatchers.IO) {
        try {
            controller.artifact(image)
        } catch (error: Exception) {
            // On failure the state becomes null and the error message, or a fixed fallback text,
            // is stored in failure.
            failure.value = error.message ?: "実体を復元できません。"
            null
        }
    }
}
