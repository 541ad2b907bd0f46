/*
 * Composable lambda with no receiver that renders the text "密码" (password), for label slots.
 */
package world.hachimi.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val passwordLabel: @Composable () -> Unit = {
	Text("密码")
}
