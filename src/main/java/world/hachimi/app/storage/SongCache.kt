/*
 * Abstracts storage of songs keyed by a string, holding metadata plus audio and cover byte
 * sources.
 */
package world.hachimi.app.storage

import kotlinx.io.Source
import world.hachimi.app.api.module.SongModule

interface SongCache {
    data class Item(
        val key: String, val metadata: SongModule.PublicSongDetail, val audio: Source, val cover: Source
    )

    suspend fun get(key: String): Item?
    suspend fun save(item: Item)
    /**
     * Allows a metadata lookup without opening the audio or cover.
     */
    suspend fun getMetadata(key: String): SongModule.PublicSongDetail?
    suspend fun saveMetadata(item: SongModule.PublicSongDetail)
}
