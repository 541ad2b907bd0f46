/*
 * Maps a song's cover, title, subtitle, uploader, tag names and play and like counts onto a
 * SongCard that spans the full cell width, with a click that queues the song through
 * UserSpacePlaySong.
 */
package world.hachimi.app.ui.userspace

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import world.hachimi.app.api.module.SongModule
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.ui.home.components.SongCard

/**
 * Grid cell that renders a song as a song card.
 */
@Composable
fun UserSpaceSongItem(
    detail: SongModule.PublicSongDetail,
    global: GlobalStore,
) {
        // The remember keys mean tag names are only remapped when detail.tags changes, and the
        // same click object is reused while global and detail stay equal.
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
