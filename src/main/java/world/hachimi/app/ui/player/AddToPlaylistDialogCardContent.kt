/*
 * Builds the body of the "add to playlist" dialog card, driven entirely by a PlaylistViewModel. It
 * reads the model's loading flag, playlist list, selected id and in-progress flag, and sends every
 * click back to the model: create, select, cancel or confirm. The selection is shared state, since
 * both a row click and its radio button write selectedPlaylistId. Confirm stays disabled until a
 * selection exists and no add is running. The lambda is a ColumnScope extension, so it runs inside
 * a column-scoped container.
 */
package world.hachimi.app.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import world.hachimi.app.model.PlaylistViewModel

internal class AddToPlaylistDialogCardContent(
    private val model: PlaylistViewModel
) {
    val content: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("收藏到歌单", style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.height(16.dp))
            Text("请选择一个歌单")

            // The bar appears only while loading, and the list below still renders whatever
            // model.playlists currently holds.
            if (model.playlistIsLoading) {
                LinearProgressIndicator()
            }

            Spacer(modifier = Modifier.height(12.dp))

            // This card only calls createPlaylist, and anything that follows is up to the model.
            Card(
                onClick = { model.createPlaylist() },
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Text("新建歌单", modifier = Modifier.padding(start = 12.dp))
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The fixed 200dp height gives the lazy list bounded space inside the Column, so a
            // long set of playlists scrolls within the dialog instead of stretching it.
            LazyColumn(
                modifier = Modifier
                    .height(200.dp)
                    .fillMaxWidth()
            ) {
                // Rows are keyed by playlist.id so they keep their identity when the list changes,
                // and Compose rejects duplicate keys in a lazy list.
                itemsIndexed(model.playlists, key = { _, playlist -> playlist.id }) { _, playlist ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { model.selectedPlaylistId = playlist.id },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A row is checked only when its id equals the selected id, so a null
                        // selection leaves every radio button unchecked.
                        RadioButton(selected = model.selectedPlaylistId == playlist.id, onClick = { model.selectedPlaylistId = playlist.id })
                        Text(playlist.name)
                    }
                }
            }

            // Modifier.align(Alignment.End) comes from ColumnScope and pushes the button row to
            // the right edge.
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = { model.cancelAddToPlaylist() }
                ) { Text("取消") }
                // For example, with selectedPlaylistId = 5 and addingToPlaylistOperating = false
                // the button is enabled, and it turns disabled while the add runs, which blocks a
                // second confirm.
                TextButton(
                    enabled = model.selectedPlaylistId != null && !model.addingToPlaylistOperating,
                    onClick = { model.confirmAddToPlaylist() }
                ) { Text("确定") }
            }
        }
    }
}
