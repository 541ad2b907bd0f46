/*
 * Draws the Material filled Remove icon with a fixed label.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** 移除图标。 */
@Composable
internal fun PublishRemoveIcon() {
    // A non-null description makes accessibility services announce the icon instead of treating it
    // as decorative.
    Icon(Icons.Default.Remove, contentDescription = "Remove")
}
