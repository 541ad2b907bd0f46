/*
 * Lists a song's external links in an alert dialog, one text button per link, with each button
 * showing the platform and the url. It reports only through onLinkClick, with the link's url, and
 * onDismissRequest, from the confirm button or a dismissal outside the dialog.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import world.hachimi.app.api.module.SongModule

/**
 * The song's links on other platforms; a tap opens one through onLinkClick.
 */
@Composable
fun ExternalLinkDialog(
    onDismissRequest: () -> Unit,
    links: List<SongModule.ExternalLink>,
    onLinkClick: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onDismissRequest, content = ComposableSingletonsExternalLinkDialogKt.confirmButtonText)
        },
        title = ComposableSingletonsExternalLinkDialogKt.dialogTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Links are shown in list order; clicking one calls onLinkClick but leaves the
                // dialog open, so closing it is left to the user or the caller.
                links.forEach { link ->
                    TextButton(onClick = { onLinkClick(link.url) }) {
                        Text("${link.platform}: ${link.url}", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
    )
}
