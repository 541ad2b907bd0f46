package world.hachimi.app.ui.userspace

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import world.hachimi.app.api.module.SongModule
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.ui.home.components.SongCard

/**
 * Grid cell that renders the item at an index as a song card.
 */
class UserSpaceSongItem(
    private val items: List<Any?>,
    private val global: GlobalStore,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The cast throws if the item at this index is not a PublicSongDetail, so this renderer
        // must only receive such indices.
        val detail = items[index] as SongModule.PublicSongDetail
        SongCard(
            songImageUrl = detail.coverUrl,
            songTitle = detail.title,
            songDescription = detail.subtitle,
            authorName = detail.uploaderName,
            tags = remember(detail.tags){ detail.tags.map { it.name } },
            viewCount = detail.playCount,
            likeCount = detail.likeCount,
            onClick = remember(global, detail) { UserSpacePlaySong(global, detail) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
