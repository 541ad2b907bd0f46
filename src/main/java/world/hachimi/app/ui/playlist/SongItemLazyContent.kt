/*
 * Builds one song row from the item at idx. It turns the item's seconds into a Duration and wires
 * the play and remove handlers to the global store and the view model.
 */
package world.hachimi.app.ui.playlist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import world.hachimi.app.api.module.PlaylistModule
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.model.PlaylistDetailViewModel

/** One row of the playlist's song list, for the item at idx. */
@Composable
internal fun LazyItemScope.SongItemLazyContent(
    items: List<PlaylistModule.SongItem>,
    globalStore: GlobalStore,
    viewModel: PlaylistDetailViewModel,
    idx: Int
) {
    // idx must be a valid index into items.
    val item = items[idx]
    // The handlers are remembered per item, so a row keeps the same action objects across
    // recompositions until its store, view model or song changes.
    val onPlayClick = remember(globalStore, item) { PlaySongAction(store = globalStore, song = item) }
    val onRemove = remember(viewModel, item) { RemoveSongAction(vm = viewModel, song = item) }

    SongItem(
        index = idx,
        coverUrl = item.coverUrl,
        songTitle = item.title,
        songArtist = item.uploaderName,
        songDuration = item.durationSeconds.toDuration(DurationUnit.SECONDS),
        onPlayClick = onPlayClick,
        onRemove = onRemove,
        modifier = Modifier.fillMaxWidth()
    )
}
