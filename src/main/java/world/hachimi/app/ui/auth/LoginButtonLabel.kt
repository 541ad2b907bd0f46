/*
 * Renders the fixed Chinese "log in" text as RowScope content, matching LoginTextButtonLabel's
 * text.
 */
package world.hachimi.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object LoginButtonLabel {
    @Composable
    fun RowScope.Content() { Text("登录") }
}
