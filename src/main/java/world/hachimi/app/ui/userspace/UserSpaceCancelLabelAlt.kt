/*
 * Shows the same fixed Chinese "Cancel" text as UserSpaceCancelLabel, and also needs a RowScope
 * receiver to be called.
 */
package world.hachimi.app.ui.userspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.UserSpaceCancelLabelAlt() {
    Text("取消")
}
