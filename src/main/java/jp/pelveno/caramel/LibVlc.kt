/*
 * JNA bindings to the native libvlc C API, each method mapped to the native function of the same
 * name. Callers create an instance, build media from a location, wrap it in a player, then drive
 * playback and read state, time and video size.
 */
package jp.pelveno.caramel

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.StringArray
import com.sun.jna.ptr.IntByReference

interface LibVlc : Library {
    fun libvlc_get_version(): String
    /**
     * Passes count strings from arguments as the native argv; null means no instance was created.
     */
    fun libvlc_new(count: Int, arguments: StringArray): Pointer?
    fun libvlc_release(instance: Pointer)
    fun libvlc_media_new_location(instance: Pointer, location: String): Pointer?
    fun libvlc_media_add_option(media: Pointer, option: String)
    fun libvlc_media_release(media: Pointer)
    fun libvlc_media_player_new_from_media(media: Pointer): Pointer?
    fun libvlc_media_player_release(player: Pointer)
    fun libvlc_media_player_play(player: Pointer): Int
    fun libvlc_media_player_stop(player: Pointer)
    /**
     * Nonzero pauses and zero resumes.
     */
    fun libvlc_media_player_set_pause(player: Pointer, pause: Int)
    fun libvlc_media_player_get_state(player: Pointer): Int
    fun libvlc_media_player_get_time(player: Pointer): Long
    fun libvlc_media_player_get_length(player: Pointer): Long
    fun libvlc_media_player_set_time(player: Pointer, time: Long)
    fun libvlc_audio_set_mute(player: Pointer, mute: Int)
    fun libvlc_audio_get_track_count(player: Pointer): Int
    /**
     * Writes width and height into the references for the given video track number.
     */
    fun libvlc_video_get_size(player: Pointer, number: Int, width: IntByReference, height: IntByReference): Int

    fun libvlc_video_set_callbacks(
        player: Pointer,
        lock: VlcLock,
        unlock: Pointer?,
        display: VlcDisplay,
        opaque: Pointer?,
    )

    fun libvlc_video_set_format_callbacks(
        player: Pointer,
        format: VlcFormat,
        cleanup: VlcCleanup,
    )
}
