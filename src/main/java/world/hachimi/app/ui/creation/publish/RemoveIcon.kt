/*
 * Draws the Material filled Remove icon, passing the string Remove as its content description for
 * accessibility services.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun RemoveIcon() {
    Icon(Icons.Default.Remove, "Remove")
}
