package world.hachimi.app.ui.search.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import world.hachimi.app.api.module.SongModule

// Cover art of a song search result, cropped to fill its bounds
@Composable
internal fun SongModule.SearchSongItem.SearchSongCoverImage() {
    AsyncImage(
        model = coverArtUrl,
        contentDescription = null,
        contentScale = ContentScale.Crop,
    )
}
