/*
 * Picks the footer player layout from the width of an enclosing BoxWithConstraints: below
 * WindowSize.MEDIUM it shows the full-width compact player, otherwise the expanded one. The lambda
 * runs in AnimatedVisibilityScope, so it serves as animated content.
 */
package world.hachimi.app.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import world.hachimi.app.util.WindowSize

internal class FooterPlayerAnimatedContent(
    private val boxWithConstraintsScope: BoxWithConstraintsScope
) {
    val animatedContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        if (boxWithConstraintsScope.maxWidth < WindowSize.MEDIUM) {
            CompactFooterPlayer(Modifier.fillMaxWidth())
        } else {
            ExpandedFooterPlayer()
        }
    }
}
