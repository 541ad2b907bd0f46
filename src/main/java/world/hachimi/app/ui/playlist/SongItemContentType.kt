package world.hachimi.app.ui.playlist

import world.hachimi.app.api.module.PlaylistModule

/**
 * Content types for the song rows, indexed like the list it holds.
 */
class SongItemContentType(
    @JvmField val items: List<PlaylistModule.SongItem>
) : Function1<Int, Any?> {
    // Every row uses the default (null) content type.
    override operator fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range index even though the element is discarded.
        items[i]
        return null
    }
}
