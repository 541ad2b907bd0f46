/*
 * Renders the fixed Chinese label text for a confirm-password field.
 */
package world.hachimi.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ConfirmPasswordLabel {
    @Composable
    fun Content() { Text("确认密码") }
}
