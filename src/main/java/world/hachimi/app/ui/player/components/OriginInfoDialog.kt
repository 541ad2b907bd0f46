/*
 * Shows each origin entry of a song in an alert dialog as a summary line, with a tappable url
 * under it when the entry has one. Entries come straight from the caller and are shown in list
 * order. The dialog closes only through onDismissRequest, called by the confirm button or a
 * dismissal outside the dialog.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import world.hachimi.app.api.module.SongModule

/**
 * The works a derivative song comes from; an outside work's link opens through onLinkClick.
 */
@Composable
fun OriginInfoDialog(
    onDismissRequest: () -> Unit,
    originInfos: List<SongModule.CreationTypeInfo>,
    onLinkClick: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onDismissRequest, content = ComposableSingletonsOriginInfoDialogKt.confirmButtonText)
        },
        title = ComposableSingletonsOriginInfoDialogKt.dialogTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                originInfos.forEach { info ->
                    Column {
                        // listOfNotNull drops missing parts before joining, so an entry with only
                        // a title and an artist reads "title - artist" with no stray separator,
                        // and an entry with all three null gives an empty line.
                        Text(
                            listOfNotNull(info.songDisplayId, info.title, info.artist).joinToString(" - "),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Only entries with a url get the link line; a click passes that url to
                        // onLinkClick and does not close the dialog.
                        info.url?.let { url ->
                            Text(
                                url,
                                modifier = Modifier.clickable { onLinkClick(url) },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }
        },
    )
}
