/*
 * Renders the same Chinese "log in" text as LoginButtonLabel, also as RowScope content.
 */
package world.hachimi.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object LoginTextButtonLabel {
    @Composable
    fun RowScope.Content() { Text("登录") }
}
