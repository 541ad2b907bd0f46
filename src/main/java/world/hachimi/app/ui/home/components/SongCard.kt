/*
 * Draws one song as a clickable card: a square cover image on top, then a column of single-line
 * texts and a row with play and like counts. All data comes in as parameters and the only event is
 * onClick. The card holds no state of its own, so the caller decides what a click does.
 */
package world.hachimi.app.ui.home.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/**
 * A song in a grid: square cover, title, subtitle, author, tags, play and like counts. The whole card plays it.
 */
@Composable
fun SongCard(
    songImageUrl: String?,
    songTitle: String,
    songDescription: String,
    authorName: String,
    tags: List<String>,
    viewCount: Long,
    likeCount: Long,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // onClick is set on the Card itself, so a tap anywhere on it, cover included, reaches the same
    // callback; the image and texts have no click handlers of their own.
    Card(onClick = onClick, modifier = modifier) {
        // The tinted surface shows while the cover loads or if it fails.
        Surface(Modifier.fillMaxWidth().aspectRatio(1f), color = MaterialTheme.colorScheme.surfaceVariant) {
            // aspectRatio(1f) on the surface sets the height to the card width before any image
            // arrives, so the text below does not jump when the cover loads. Crop then fills that
            // square and cuts off the longer side of a cover that is not square.
            AsyncImage(
                model = songImageUrl,
                contentDescription = "Song Cover Image",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Every text line is capped at one line with an ellipsis, so a long title or author
            // never adds height; only the optional lines change a card's height.
            Text(songTitle, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank description, including one made only of whitespace, drops the line instead
            // of leaving an empty gap, so cards in one grid row can differ in height.
            if (songDescription.isNotBlank()) {
                Text(songDescription, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(authorName, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Each tag gets a # prefix and tags are joined by spaces, e.g. [vocal, remix] becomes
            // "#vocal #remix"; an empty list skips the line.
            if (tags.isNotEmpty()) {
                Text(
                    tags.joinToString(" ") { "#$it" },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Counts are printed as raw Long values with no grouping or short form, so 12345 shows
            // as 12345.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(Icons.Default.PlayArrow, "Play Count", Modifier.size(14.dp))
                Text(viewCount.toString(), style = MaterialTheme.typography.labelSmall)
                // The start padding on the heart adds 8dp to the row's 4dp spacing, which
                // separates the play count from the like count.
                Icon(Icons.Default.Favorite, "Like Count", Modifier.padding(start = 8.dp).size(14.dp))
                Text(likeCount.toString(), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
