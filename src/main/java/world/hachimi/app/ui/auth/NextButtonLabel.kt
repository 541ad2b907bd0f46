/*
 * Renders the fixed Chinese "next step" text as RowScope content, identical to
 * NextButtonLabelSecond.
 */
package world.hachimi.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object NextButtonLabel {
    @Composable
    fun RowScope.Content() { Text("下一步") }
}
