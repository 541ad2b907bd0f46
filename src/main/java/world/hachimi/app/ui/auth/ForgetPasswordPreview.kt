/*
 * Composable lambda that shows ForgetPasswordScreen, called with no arguments, so the screen can
 * be passed around as a value.
 */
package world.hachimi.app.ui.auth

import androidx.compose.runtime.Composable

val forgetPasswordPreview: @Composable () -> Unit = {
	ForgetPasswordScreen()
}
