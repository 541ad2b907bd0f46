/*
 * Holds the icon content for the skip-previous and skip-next buttons. Each lambda is created once
 * as an object property, so every use shares the same instance.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas used in SongControl.kt.
 */
internal object ComposableSingletonsSongControlKt {
    /**
     * The second Icon argument is the content description that accessibility services read.
     */
    internal val previousButtonContent: @Composable () -> Unit = {
        Icon(Icons.Default.SkipPrevious, "Skip Previous")
    }

    internal val nextButtonContent: @Composable () -> Unit = {
        Icon(Icons.Default.SkipNext, "Skip Next")
    }
}
