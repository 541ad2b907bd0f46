/*
 * Renders one playlist as a clickable card, with a square cover image, a song-count badge over the
 * cover's bottom-left corner, and the title beneath. Clicks anywhere on the card go to the
 * caller's onEnter callback, so navigation is handled outside this composable. The caller's
 * modifier applies only to the outer Card, and the inner sizes follow the card's width.
 */
package world.hachimi.app.ui.playlist.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlin.time.Clock
import kotlin.time.Instant
import world.hachimi.app.ui.theme.PreviewTheme

/**
 * Card height follows its width because the cover box spans the full width at a 1:1 ratio. A 160
 * dp wide card gets a 160 dp tall cover plus the title row below it.
 */
@Composable
fun PlaylistItem(
    coverUrl: String?,
    title: String,
    songCount: Int,
    createTime: Instant,
    onEnter: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        onClick = onEnter,
        modifier = modifier
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Box stacks its children in order, so the badge Row declared after the cover Surface
            // is drawn on top of the image.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // The surfaceVariant colour fills the square whenever the image has not drawn
                // anything, such as while it loads, since no placeholder is given.
                Surface(
                    modifier = Modifier
                        .fillMaxSize(),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    // Crop fills the square without distortion and trims the overflow of covers
                    // that are not square.
                    AsyncImage(
                        model = coverUrl,
                        contentDescription = "Playlist Cover Image",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxSize()
                    )
                }
                // Aligning to BottomStart with an 8 dp inset pins the badge to the cover's
                // bottom-left corner, whatever the image shows.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                ) {
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.secondary
                    ) {
                        // The count is printed raw with a unit character after it, so 9937 shows
                        // as "9937 首" with no grouping or abbreviation.
                        Text(
                            "$songCount 首",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }

                }
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(vertical = 8.dp, horizontal = 8.dp),
            ) {
                // maxLines = 1 keeps the title area one line tall, and longer titles are clipped.
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }
}

/**
 * Renders the card inside PreviewTheme with fixed sample values and 16 dp of outer padding.
 */
@Composable
private fun Preview() {
    PreviewTheme { PlaylistItem(
        coverUrl = "https://i0.hdslb.com/bfs/archive/9b69dafbdea4fcbf95bd122365fbef68658de5fe.jpg",
        title = "Hachimi Icu",
        songCount = 9937,
        createTime = Clock.System.now(),
        onEnter = {},
        modifier = Modifier.padding(16.dp)
    ) }
}
