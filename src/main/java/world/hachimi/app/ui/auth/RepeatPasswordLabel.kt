/*
 * Composable lambda with no receiver that renders "密码", the same text that passwordLabel renders.
 */
package world.hachimi.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val repeatPasswordLabel: @Composable () -> Unit = {
	Text("密码")
}
