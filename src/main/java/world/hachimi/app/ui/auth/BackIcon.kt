/*
 * Shows the auto-mirrored back arrow, which flips in right-to-left layouts, announced as "Back" to
 * accessibility services.
 */
package world.hachimi.app.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object BackIcon {
    @Composable
    fun Content() { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}
