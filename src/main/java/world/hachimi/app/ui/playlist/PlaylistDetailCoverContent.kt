/*
 * Shows a playlist cover image cropped to fill its box and layers two overlays on it: an upload
 * progress spinner driven by the view model's upload state, and a "Private" badge when the
 * playlist is not public. The class implements the composable function type taking a ColumnScope,
 * so an instance can be passed wherever column-scoped content is expected.
 */
package world.hachimi.app.ui.playlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import world.hachimi.app.api.module.PlaylistModule
import world.hachimi.app.model.PlaylistDetailViewModel

class PlaylistDetailCoverContent(
    private val info: PlaylistModule.PlaylistItem,
    private val vm: PlaylistDetailViewModel
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center
        ) {
            // The cover URL is given to Coil as the model, so loading and caching happen off the
            // composition. The crop scaling fills the whole box without letterboxing.
            AsyncImage(
                model = info.coverUrl,
                contentDescription = "Playlist Cover Image",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            if (vm.coverUploading) {
                // Indeterminate spinner at the start and end of an upload, determinate in between
                if (vm.coverUploadingProgress == 0.0f || vm.coverUploadingProgress == 1.0f) {
                    CircularProgressIndicator()
                } else {
                    // The progress is passed as a lambda, so the value is read when the ring is
                    // drawn. For example, 0.4f draws a ring that is 40% full.
                    CircularProgressIndicator(
                        progress = { vm.coverUploadingProgress }
                    )
                }
            }
            if (!info.isPublic) {
                // Aligned to the bottom-end corner inside the Box and inset 12dp from it, this
                // badge sits over the image.
                Card(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text(
                        text = "Private",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
