/*
 * Renders the same Chinese "next step" text as NextButtonLabel, also as RowScope content.
 */
package world.hachimi.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object NextButtonLabelSecond {
    @Composable
    fun RowScope.Content() { Text("下一步") }
}
