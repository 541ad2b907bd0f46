/*
 * Picks the full-screen player layout from the box's maximum width: the compact screen below
 * WindowSize.MEDIUM, otherwise the expanded one. Both layouts get the same player state and the
 * same callbacks. The callbacks forward shuffle, repeat, play or pause, skip, seek and
 * user-navigation actions to GlobalStore and its player.
 */
package world.hachimi.app.ui.player

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.nav.Route
import world.hachimi.app.util.WindowSize

internal class PlayerScreenBoxContent(
    private val scope: BoxWithConstraintsScope,
    private val global: GlobalStore,
) {
    @Composable
    operator fun invoke() {
        // The comparison is strict, so a maxWidth exactly equal to WindowSize.MEDIUM takes the
        // expanded layout.
        if (scope.maxWidth < WindowSize.MEDIUM) {
            // onUserClicked shrinks the player first and then pushes the public user space route
            // built from the value the screen passes. onSeekStarted hands its value straight to
            // setSongProgress.
            CompactPlayerScreen(
                playerUIState = global.player.playerState,
                shuffleMode = global.player.shuffleMode,
                onShuffleModeChanged = { global.player.updateShuffleMode(it) },
                repeatMode = global.player.repeatMode,
                onRepeatModeChanged = { global.player.updateRepeatMode(it) },
                onShrinkPlayerClicked = global::shrinkPlayer,
                onPlayOrPauseClicked = { global.player.playOrPause() },
                onSkipPreviousClicked = { global.player.previous() },
                onSkipNextClicked = { global.player.next() },
                onSeekStarted = { global.player.setSongProgress(it) },
                onUserClicked = {
                    global.shrinkPlayer()
                    global.nav.push(Route.Root.PublicUserSpace(it))
                },
            )
        } else {
            // Takes the same arguments as the compact branch, so any change to one callback list
            // must be repeated here to keep both layouts behaving alike.
            ExpandedPlayerScreen(
                playerUIState = global.player.playerState,
                shuffleMode = global.player.shuffleMode,
                onShuffleModeChanged = { global.player.updateShuffleMode(it) },
                repeatMode = global.player.repeatMode,
                onRepeatModeChanged = { global.player.updateRepeatMode(it) },
                onShrinkPlayerClicked = global::shrinkPlayer,
                onPlayOrPauseClicked = { global.player.playOrPause() },
                onSkipPreviousClicked = { global.player.previous() },
                onSkipNextClicked = { global.player.next() },
                onSeekStarted = { global.player.setSongProgress(it) },
                onUserClicked = {
                    global.shrinkPlayer()
                    global.nav.push(Route.Root.PublicUserSpace(it))
                },
            )
        }
    }
}
