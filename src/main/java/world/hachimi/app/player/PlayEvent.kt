/*
 * Events AndroidPlayer passes to Player listeners: play and pause, the end of a song, a seek with
 * its new position in milliseconds, and playback errors.
 */
package world.hachimi.app.player

sealed class PlayEvent {
    data object Play : PlayEvent()
    data object Pause : PlayEvent()
    data object End : PlayEvent()
    data class Seek(val position: Long) : PlayEvent()
    data class Error(val e: Throwable) : PlayEvent()
}
