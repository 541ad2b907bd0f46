/*
 * Renders the fixed Chinese label text for an email input field.
 */
package world.hachimi.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object EmailLabel {
    @Composable
    fun Content() { Text("邮箱") }
}
