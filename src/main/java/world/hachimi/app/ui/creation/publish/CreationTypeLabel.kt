/*
 * Shows the fixed text 创作类型* ("creation type"), asterisk included.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun CreationTypeLabel() {
    Text("创作类型*")
}
