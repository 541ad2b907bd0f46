/*
 * Renders the fixed Chinese "forgot password?" text, callable only inside a RowScope content slot.
 */
package world.hachimi.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ForgotPasswordLabel {
    @Composable
    fun RowScope.Content() { Text("忘记密码？") }
}
