/*
 * Shows a user's avatar cropped to fill its box with the theme's small shape, and overlays a
 * centred spinner while the view model reports an upload. It only reads avatarUploading and
 * avatarUploadProgress, so it redraws as those change but never starts or stops an upload.
 */
package world.hachimi.app.ui.userspace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale

import coil3.compose.AsyncImage

import world.hachimi.app.api.module.UserModule
import world.hachimi.app.model.UserSpaceViewModel

@Composable
fun ColumnScope.UserSpaceAvatar(
    profile: UserModule.PublicUserProfile,
    model: UserSpaceViewModel,
) {
            Box(contentAlignment = Alignment.Center) {
                AsyncImage(
                    model = profile.avatarUrl,
                    contentDescription = "User Avatar",
                    modifier = Modifier.fillMaxSize().clip(MaterialTheme.shapes.small),
                    contentScale = ContentScale.Crop,
                    filterQuality = FilterQuality.High
                )

                // Drawn after the image inside the centred Box, so the spinner sits on top of it.
                if (model.avatarUploading) {
                    // Determinate indicator only while a partial progress value is known
                    if (model.avatarUploadProgress > 0f && model.avatarUploadProgress < 1f) {
                        CircularProgressIndicator(progress = { model.avatarUploadProgress })
                    } else {
                        // Progress of exactly 0f or 1f lands here and spins without a value, while
                        // 0.4f takes the branch above.
                        CircularProgressIndicator()
                    }
                }
            }
}
