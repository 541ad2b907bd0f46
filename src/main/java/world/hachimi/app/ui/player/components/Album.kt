/*
 * Displays a cover image as a square, raised, clickable card centered in the caller's box; Coil
 * loads the image from the given URL asynchronously.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

@Composable
fun Album(
    coverUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Centering matters when the card's height limits the square, making it narrower than the box.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Because the aspect ratio matches height constraints first, a short box shrinks the
        // square instead of overflowing.
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f, true),
            elevation = CardDefaults.cardElevation(defaultElevation = 12.dp),
            onClick = onClick,
        ) {
            // Crop fills the square by trimming overflow, so a 1200×800 cover loses its left and
            // right edges.
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
