/*
 * Slides the footer player bar open from its top edge while a song is loaded or its metadata is
 * still being fetched. It shrinks the bar closed once neither holds.
 */
package world.hachimi.app.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import world.hachimi.app.model.PlayerUIState

internal class FooterPlayerBoxContent(
    private val playerState: PlayerUIState,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        AnimatedVisibility(
            visible = playerState.hasSong || playerState.fetchingMetadata,
            modifier = Modifier.fillMaxWidth(),
            enter = expandVertically(expandFrom = Alignment.Top),
            exit = shrinkVertically(),
        ) {
            // this@invoke passes the outer box scope and this passes the AnimatedVisibilityScope,
            // so the content can use the available size and join the enter and exit animations.
            FooterPlayerAnimatedContent(this@invoke).animatedContent(this)
        }
    }
}
