/*
 * Renders the text "确定" (confirm) inside a RowScope, so it fits a Material3 button's content slot.
 */
package world.hachimi.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val confirmLabel: @Composable RowScope.() -> Unit = {
	Text("确定")
}
