/*
 * Renders the fixed Chinese label text for a nickname input field.
 */
package world.hachimi.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object NicknameLabel {
    @Composable
    fun Content() { Text("昵称") }
}
