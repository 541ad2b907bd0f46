/*
 * Renders one playlist card with fixed sample data (a title, a count of 100 songs and a set
 * creation instant) at a width of 250 dp.
 */
package world.hachimi.app.ui.playlist.components

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.time.Instant

@Composable
fun PlaylistItemPreview() {
    // The creation instant is wrapped in remember, so it is parsed once rather than on every
    // recomposition.
    PlaylistItem(
        coverUrl = "",
        title = "Top 100 songs",
        songCount = 100,
        createTime = remember { Instant.parse("2023-04-01T00:00:00Z") },
        onEnter = {},
        modifier = Modifier.width(250.dp),
    )
}
