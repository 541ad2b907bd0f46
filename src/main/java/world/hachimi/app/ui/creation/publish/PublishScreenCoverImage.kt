/*
 * Builds the cover area of the publish screen from view-model state. The cover image is loaded
 * asynchronously and cropped to fill a centered box. A progress spinner is layered on top while an
 * upload is running.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import world.hachimi.app.model.PublishViewModel

fun publishScreenCoverImage(vm: PublishViewModel): @Composable (ColumnScope.() -> Unit) = {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
    ) {
        AsyncImage(
            model = vm.coverImage,
                        contentDescription = "Cover Image",
                        contentScale = ContentScale.Crop,
                        filterQuality = FilterQuality.Medium,
                        modifier = Modifier.fillMaxSize()
        )
        // The overlay appears only while the view model reports an upload in progress.
        if (vm.coverImageUploading) {
            // upload progress
            val progress = vm.coverImageUploadProgress
            // A progress of exactly 0 or 1 counts as unknown. At 0f an empty ring would look
            // stalled, and at 1f a full ring would look finished while the upload is still
            // flagged.
            val isIndeterminate = progress == 0f || progress == 1f
            if (!isIndeterminate) {
                CircularProgressIndicator(
                    progress = { vm.coverImageUploadProgress },
                    modifier = Modifier
                )
            }
            else {
                CircularProgressIndicator()
            }
        }
    }
}
