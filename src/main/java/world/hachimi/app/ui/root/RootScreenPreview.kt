/*
 * Renders only the footer player, called with no arguments.
 */
package world.hachimi.app.ui.root

import androidx.compose.runtime.Composable
import world.hachimi.app.ui.player.FooterPlayer

@Composable
fun RootScreenPreview() {
    FooterPlayer()
}
