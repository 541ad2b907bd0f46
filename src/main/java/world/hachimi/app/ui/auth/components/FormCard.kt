/*
 * Lays out a card with a title slot in headline style, a description slot in body style and the
 * form content below them, separated by fixed gaps.
 */
package world.hachimi.app.ui.auth.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Card of the auth forms: a title, a short description under it, then the form content.
 */
@Composable
fun FormCard(
    title: @Composable () -> Unit,
    desc: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Card(modifier = modifier) {
        Column(Modifier.padding(24.dp)) {
            // ProvideTextStyle styles only the slot given to it, so the title and the description
            // can hold any composable.
            ProvideTextStyle(MaterialTheme.typography.headlineSmall, title)
            Spacer(Modifier.height(8.dp))
            ProvideTextStyle(MaterialTheme.typography.bodyMedium, desc)
            Spacer(Modifier.height(24.dp))
            // The content gets no text style here and inherits the surrounding style.
            content()
        }
    }
}
