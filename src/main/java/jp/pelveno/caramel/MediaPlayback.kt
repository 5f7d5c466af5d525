package jp.pelveno.caramel

/**
 * Video/audio playback state.
 *
 * [error] holds an error message, or null when there is none.
 */
data class MediaPlayback(
  val ready: Boolean = false,
  val playing: Boolean = false,
  val position: Double = 0.0,
  val duration: Double = 0.0,
  val error: String? = null,
)
