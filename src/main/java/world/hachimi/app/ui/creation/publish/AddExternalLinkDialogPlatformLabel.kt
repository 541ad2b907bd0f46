/*
 * Returns a composable showing the given platform passed through translatePlatformLabel.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

fun addExternalLinkDialogPlatformLabel(platform: String): @Composable (() -> Unit) = {
    Text(translatePlatformLabel(platform))
}
