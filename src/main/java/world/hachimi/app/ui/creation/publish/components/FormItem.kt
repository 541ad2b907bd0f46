/*
 * Lays out one form field as a left-aligned column: a header row in bodyLarge text, an optional
 * subtitle row in bodyMedium text, then the caller's content, with 8dp gaps between them.
 */
package world.hachimi.app.ui.creation.publish.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun FormItem(
    header: @Composable () -> Unit,
    subtitle: @Composable (RowScope.() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CompositionLocalProvider(
            LocalTextStyle provides MaterialTheme.typography.bodyLarge
        ) {
            // The header slot sits in a Row, so several header composables line up side by side,
            // 16dp apart and vertically centred.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                header()
            }
        }

        // When subtitle is null, neither its row nor its spacer is emitted, so only one 8dp gap
        // separates header from content.
        subtitle?.let { subtitle ->
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.bodyMedium
            ) {
                Spacer(Modifier.height(8.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    subtitle()
                }
            }
        }

        // Content sits outside both style providers, so it keeps the text style surrounding
        // FormItem.
        Spacer(Modifier.height(8.dp))
        content()
    }
}
