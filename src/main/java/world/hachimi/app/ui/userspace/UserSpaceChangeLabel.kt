/*
 * Shows the fixed Chinese text "Change"; the RowScope receiver means it can only be called inside
 * a row, such as button content.
 */
package world.hachimi.app.ui.userspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.UserSpaceChangeLabel() {
    Text("更改")
}
