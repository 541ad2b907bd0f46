/*
 * Records a play of a song through the play-history API, choosing the logged-in or anonymous call
 * from the global login state.
 */
package world.hachimi.app.model

import world.hachimi.app.logging.Logger
import world.hachimi.app.player.SongItem

internal class SongTouchReporter(
    private val item: SongItem,
    private val service: PlayerService
) {
    suspend fun report() {
        try {
            val songId = item.id.toLong()
            if (service.global.isLoggedIn) {
                service.api.playHistoryModule.touch(songId)
            } else {
                service.api.playHistoryModule.touchAnonymous(songId)
            }
        } catch (e: Throwable) {
            Logger.e("player", "Failed to touch song", e)
        }
    }
}
