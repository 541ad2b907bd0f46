/*
 * Turns player events into player-state changes. Pause and play set the playing flag, and end
 * clears it before asking the service to advance to the next song. Errors raise an alert with the
 * exception message, and seeks change nothing.
 */
package world.hachimi.app.model

import world.hachimi.app.player.PlayEvent
import world.hachimi.app.player.Player

internal class PlayerServiceEventListener(
    private val service: PlayerService
) : Player.Listener {
    override fun onEvent(event: PlayEvent) {
        when (event) {
            is PlayEvent.Seek -> Unit

            PlayEvent.Pause -> {
                service.playerState.setPlaying(false)
            }

            PlayEvent.Play -> {
                service.playerState.setPlaying(true)
            }

            PlayEvent.End -> {
                service.playerState.setPlaying(false)
                service.autoNext()
            }

            is PlayEvent.Error -> {
                service.global.alert(event.e.message)
            }
        }
    }
}
