/*
 * Shows a cover that Coil loads asynchronously from the State's value, cropped to fill its bounds.
 * Because displayedCover.value is read in composition, the image recomposes whenever that state
 * changes.
 */
package world.hachimi.app.ui.player

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

private class CompactFooterPlayerCover(
    private val displayedCover: State<String?>
) {
    val content = @Composable {
        AsyncImage(
            model = displayedCover.value,
            contentDescription = "Cover",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
        )
    }
}
