/*
 * Renders the fixed Chinese label text for a verification-code input field.
 */
package world.hachimi.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object VerificationCodeLabel {
    @Composable
    fun Content() { Text("验证码") }
}
