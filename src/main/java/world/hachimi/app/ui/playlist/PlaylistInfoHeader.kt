/*
 * Draws the top of the playlist detail screen inside a lazy list item as two rows: a cover card
 * beside the name and description, then a song list title bar. Every action goes to the view
 * model: tapping the cover edits it, tapping the text block edits the playlist, and the button
 * plays all songs. The song count is read from vm.songs, so it follows that list.
 */
package world.hachimi.app.ui.playlist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import world.hachimi.app.api.module.PlaylistModule
import world.hachimi.app.model.PlaylistDetailViewModel

/**
 * 播放列表详情页的头部信息栏（封面、名称、描述），以及歌曲列表标题栏（歌曲数量、播放全部）。
 */
@Composable
internal fun LazyItemScope.PlaylistInfoHeader(
  vm: PlaylistDetailViewModel,
  info: PlaylistModule.PlaylistItem,
) {
  Row(
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.Start,
  ) {
    // Disabled while vm.coverUploading is true, so a second cover edit cannot start during an
    // upload.
    Card(
      modifier = Modifier.size(128.dp),
      onClick = vm::editCover,
      enabled = vm.coverUploading.not()
    ) {
      // PlaylistDetailCoverContent yields a function, which is called here with the card's content
      // scope as its argument.
      PlaylistDetailCoverContent(info, vm)(this)
    }

    // weight(1f) takes the width left beside the 128 dp card, and the 120 dp height and clip keep
    // the click area inside a rounded box.
    Column(
      modifier = Modifier.then(Modifier.weight(1f))
        .padding(start = 24.dp)
        .height(120.dp)
        .clip(MaterialTheme.shapes.small)
        .clickable { vm.edit() },
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        modifier = Modifier.fillMaxWidth(),
        text = info.name,
        style = MaterialTheme.typography.titleMedium,
      )

      // A null description shows the placeholder text, and long text ends in an ellipsis where it
      // runs out of room in the fixed-height column.
      Text(
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 8.dp),
        text = info.description ?: "暂无介绍",
        style = MaterialTheme.typography.bodySmall,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 24.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    Text(
      text = "歌曲列表",
      style = MaterialTheme.typography.titleLarge,
    )
    // The count follows the current size of vm.songs, so 12 songs show as "12 首".
    Text(
      modifier = Modifier.padding(start = 16.dp),
      text = "${vm.songs.size} 首",
      style = MaterialTheme.typography.bodySmall,
    )
    // Its weight fills the remaining width, which pushes the play-all button to the far end of the
    // row.
    Spacer(modifier = Modifier.weight(1f))
    Button(
      onClick = vm::playAll,
    ) {
      Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null)
      Text(
        modifier = Modifier.padding(start = 8.dp),
        text = "播放全部",
      )
    }
  }
}
