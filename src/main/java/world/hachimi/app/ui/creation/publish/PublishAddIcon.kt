/*
 * Draws the Material filled Add icon with a fixed label.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** 加号图标。 */
@Composable
internal fun PublishAddIcon() {
    // A non-null description makes accessibility services announce the icon instead of treating it
    // as decorative.
    Icon(Icons.Default.Add, contentDescription = "Add")
}
