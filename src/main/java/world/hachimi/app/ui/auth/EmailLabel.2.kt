package world.hachimi.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A plain composable lambda, so it fits label slots without a receiver.
 */
val emailLabel: @Composable () -> Unit = {
	Text("邮箱")
}
