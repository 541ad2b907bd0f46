/*
 * File cache for songs in a songs folder under the platform cache dir. get returns an item only
 * when the audio, cover and metadata files all exist, and it reads both blobs fully into memory.
 * save streams the audio and cover into their files and writes the metadata last. Metadata is
 * stored as JSON through WebResp.json, and saveMetadata stores it under the song's display id.
 */
package world.hachimi.app.storage

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.createDirectories
import io.github.vinceglb.filekit.div
import io.github.vinceglb.filekit.exists
import io.github.vinceglb.filekit.readString
import io.github.vinceglb.filekit.sink
import io.github.vinceglb.filekit.source
import io.github.vinceglb.filekit.writeString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.Buffer
import kotlinx.io.Source
import kotlinx.io.buffered
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import world.hachimi.app.api.WebResp
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.getPlatform

/**
 * Keeps each song as three files under the platform cache dir: `<key>.json` (metadata),
 * `<key>.audio` and `<key>.cover`. The metadata is keyed by the song's display id.
 */
class SongCacheImpl : SongCache {
    /**
     * The folder is created on each call, so later reads and writes work even if it was removed
     * between calls.
     */
    private fun dir(): PlatformFile = (getPlatform().cacheDir / "songs").also { it.createDirectories() }

    override suspend fun get(key: String): SongCache.Item? = withContext(Dispatchers.IO) {
        val dir = dir()
        val audio = dir / "$key.audio"
        val cover = dir / "$key.cover"
        // Any missing file makes the lookup a miss, so a partial item is never returned.
        if (!audio.exists() || !cover.exists()) return@withContext null
        val metadata = getMetadata(key) ?: return@withContext null
        SongCache.Item(key, metadata, readAll(audio), readAll(cover))
    }

    override suspend fun save(item: SongCache.Item) = withContext(Dispatchers.IO) {
        val dir = dir()
        (dir / "${item.key}.audio").sink().buffered().use { it.transferFrom(item.audio) }
        (dir / "${item.key}.cover").sink().buffered().use { it.transferFrom(item.cover) }
        // Written last; get also needs the audio and cover files, so metadata stored alone through
        // saveMetadata never yields a full item.
        writeMetadata(item.key, item.metadata)
    }

    override suspend fun getMetadata(key: String): SongModule.PublicSongDetail? = withContext(Dispatchers.IO) {
        val file = dir() / "$key.json"
        if (file.exists()) WebResp.json.decodeFromString<SongModule.PublicSongDetail>(file.readString()) else null
    }

    override suspend fun saveMetadata(item: SongModule.PublicSongDetail) = withContext(Dispatchers.IO) {
        writeMetadata(item.displayId, item)
    }

    private suspend fun writeMetadata(key: String, metadata: SongModule.PublicSongDetail) {
        (dir() / "$key.json").writeString(WebResp.json.encodeToString(metadata))
    }

    /**
     * Copies the whole file into an in-memory Buffer and closes the file stream before returning.
     */
    private fun readAll(file: PlatformFile): Source = file.source().buffered().use { Buffer().apply { transferFrom(it) } }
}
