/*
 * Plays a queued song, then saves player state once play returns.
 */
package world.hachimi.app.model

import world.hachimi.app.logging.Logger

internal suspend fun PlayerService.playSongInQueueAndSave(song: GlobalStore.MusicQueueItem, instantPlay: Boolean) {
    Logger.d("playSongInQueue", "Playing song $song")
    play(song, instantPlay)
    savePlayerState()
}
