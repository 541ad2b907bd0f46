/*
 * Renders the fixed text 添加 ("add"); the RowScope receiver means it can only be called inside row
 * content.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AddButtonText() {
    Text("添加")
}
