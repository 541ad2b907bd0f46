/*
 * Draws the app icon and the wordmark image side by side, centred vertically with an 8dp gap.
 */
package world.hachimi.app.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import soldavio.composeapp.generated.resources.Res
import soldavio.composeapp.generated.resources.icon_vector
import soldavio.composeapp.generated.resources.logo_text

/**
 * The app icon followed by the name as drawn text.
 */
@Composable
fun Logo(modifier: Modifier = Modifier) {
    Row(modifier, Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // The icon has no content description, so accessibility services announce only the text
        // image, as "Logo".
        Image(painterResource(Res.drawable.icon_vector), null, Modifier.size(32.dp))
        Image(painterResource(Res.drawable.logo_text), "Logo", Modifier.height(24.dp))
    }
}
