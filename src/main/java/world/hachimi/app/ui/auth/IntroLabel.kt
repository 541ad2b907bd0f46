/*
 * Composable lambda with no receiver that renders the text "介绍一下" (introduce yourself), for label
 * slots.
 */
package world.hachimi.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val introLabel: @Composable () -> Unit = {
	Text("介绍一下")
}
