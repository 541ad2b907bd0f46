/*
 * Lays out a play icon, a fixed gap and the Chinese label "Play all" side by side. It needs a
 * RowScope receiver, which Material 3 button content provides.
 */
package world.hachimi.app.ui.userspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.UserSpacePlayAllButtonContent() {
    // The string "Play" is the icon's content description, which accessibility services read
    // aloud.
    Icon(Icons.Default.PlayArrow, "Play")
    // Puts a fixed 8 dp gap between the icon and the label.
    Spacer(Modifier.width(8.dp))
    Text("播放全部")
}
