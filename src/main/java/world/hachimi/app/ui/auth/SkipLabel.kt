/*
 * Renders "跳过" (skip) inside a RowScope, so it fits a Material3 button's content slot.
 */
package world.hachimi.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val skipLabel: @Composable RowScope.() -> Unit = {
	Text("跳过")
}
