/*
 * Lets a DisposableEffect return a result whose dispose call closes the given voice.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.DisposableEffectResult

/** 破棄時にWindows音声を解放する。 */
class VoiceDisposeResult(private val voice: WindowsAiVoice) : DisposableEffectResult {
    override fun dispose() = voice.close()
}
