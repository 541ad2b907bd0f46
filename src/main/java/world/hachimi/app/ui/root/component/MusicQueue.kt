/*
 * Draws the play queue as a card holding a header, an empty-state line and a lazy list of rows. It
 * holds no state: the queue, the id playing now and every action come from the caller. Each action
 * reports an item's id back instead of changing the list. The highlighted row is the one whose id
 * equals currentPlaying, so a null id, or one that is not in the queue, highlights nothing.
 */
package world.hachimi.app.ui.root.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.util.formatSongDuration

/**
 * The play queue: the current song is highlighted, a tap plays an item, and items can be removed or all cleared.
 */
@Composable
fun MusicQueue(
    onClose: () -> Unit,
    queue: List<GlobalStore.MusicQueueItem>,
    currentPlaying: Long?,
    onPlayClick: (Long) -> Unit,
    onRemoveClick: (Long) -> Unit,
    onClearClick: () -> Unit,
    modifier: Modifier = Modifier.width(360.dp).heightIn(max = 560.dp),
) {
    ElevatedCard(modifier) {
        Column {
            // The title takes the remaining width through weight, which pushes the clear and close
            // buttons to the end of the row.
            Row(Modifier.padding(start = 16.dp, top = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The count is queue.size, so it always matches the list passed in.
                Text("播放队列 (${queue.size})", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // Clear is disabled when the queue is empty, so onClearClick never fires with
                // nothing to clear.
                TextButton(onClick = onClearClick, enabled = queue.isNotEmpty()) { Text("清空") }
                IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, "Close") }
            }
            // The empty-state text is drawn above the LazyColumn, which still composes but has no
            // rows.
            if (queue.isEmpty()) {
                Text("队列中还没有歌曲", Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
            }
            LazyColumn {
                // Keying rows by id keeps each row's state with its song when items are removed or
                // reordered. Ids must therefore be unique within the queue, because LazyColumn
                // rejects duplicate keys.
                items(queue, key = { it.id }) { item ->
                    val playing = item.id == currentPlaying
                    // The supporting line joins the author with formatSongDuration, so a length of
                    // 3725 s shows as 1:02:05. A tap on the row plays the item, while the remove
                    // button handles its own tap and passes the same id to onRemoveClick.
                    ListItem(
                        headlineContent = { Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = { Text("${item.authorName} · ${formatSongDuration(item.length)}", maxLines = 1) },
                        trailingContent = {
                            IconButton(onClick = { onRemoveClick(item.id) }) { Icon(Icons.Rounded.Close, "Remove") }
                        },
                        colors = if (playing) ListItemDefaults.colors(
                            containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        ) else ListItemDefaults.colors(),
                        modifier = Modifier.clickable { onPlayClick(item.id) },
                    )
                }
            }
        }
    }
}
