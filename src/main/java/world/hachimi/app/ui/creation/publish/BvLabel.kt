/*
 * Shows the fixed text BV号 in a plain Material 3 Text.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun BvLabel() {
    Text("BV号")
}
