/*
 * Writes a loaded song's details into the player state under the player mutex, on behalf of the
 * load job identified by sign.
 */
package world.hachimi.app.model

import kotlinx.coroutines.sync.withLock

import world.hachimi.app.api.module.SongModule

internal class PlayerSongUpdater(
    private val service: PlayerService,
    private val sign: Int
) {
    suspend fun update(detail: SongModule.PublicSongDetail) {
        service.playerMutex.withLock {
            // If playerJobSign no longer matches this updater's sign, the details are dropped, so
            // a superseded job cannot overwrite another job's state.
            if (service.playerJobSign == sign) {
                service.playerState.updateSongInfo(detail)
                service.playerState.setFetchingMetadata(false)
                service.playerState.setHasSong(true)
                service.playerState.updateCurrentMillis(0)
            }
        }
    }
}
