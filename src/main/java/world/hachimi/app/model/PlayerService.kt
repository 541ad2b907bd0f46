/*
 * Keeps the play queue and the current song as Compose state and turns user actions into loads on
 * the Player. Every play request goes through launchPlay, which cancels the previous load job
 * before starting a new one. play() marks the state as fetching under playerMutex and takes a new
 * playerJobSign. It then gets detail, audio and cover from SongCache or the API, and prepares the
 * Player only if that sign is still the latest, so a newer load wins over a slower older one.
 * Player events flow back through two listeners registered in init, and queue changes are stored
 * as JSON that restore() reads back together with the volume.
 */
package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.ktor.client.request.head
import io.ktor.client.request.prepareGet
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.Buffer
import kotlinx.io.readByteArray
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.logging.Logger
import world.hachimi.app.player.PlayEvent
import world.hachimi.app.player.Player
import world.hachimi.app.player.SongItem
import world.hachimi.app.storage.MyDataStore
import world.hachimi.app.storage.PreferencesKeys
import world.hachimi.app.storage.SongCache

/**
 * The play queue and the current song: loads a song (detail, audio, cover; through SongCache),
 * hands it to the Player and mirrors the Player's events into playerState.
 * GlobalStore builds it as `PlayerService(this, api, dataStore, player, songCache, scope)` and calls
 * `restore()` once at start.
 */
class PlayerService(
    val global: GlobalStore,
    val api: ApiClient,
    private val dataStore: MyDataStore,
    private val player: Player,
    private val songCache: SongCache,
    private val scope: CoroutineScope,
) {
    val playerState = PlayerUIState()
    /**
     * insertToQueue adds an item only when no queued item has the same id, but playAll and restore
     * add whatever list they are given; next and previous step through this list by position.
     */
    val musicQueue = mutableStateListOf<GlobalStore.MusicQueueItem>()
    /**
     * When on and the queue has more than one item, pick chooses a random other index instead of
     * stepping.
     */
    var shuffleMode by mutableStateOf(false)
        private set
    /** Repeats the current song when it ends. */
    var repeatMode by mutableStateOf(false)
        private set

    /** Guards the state writes of a load; a load writes only while playerJobSign is still its own. */
    internal val playerMutex = Mutex()
    /**
     * Incremented once per load inside playerMutex; each load keeps its value and compares it
     * before writing. For example, if load A takes sign 3 and load B then takes sign 4, A skips
     * its prepare and its failure cleanup.
     */
    internal var playerJobSign = 0
    /**
     * The load started by launchPlay; it is cancelled before the next one starts.
     */
    private var playJob: Job? = null
    /**
     * The position-polling loop; a new one starts on Play only when none is active.
     */
    private var progressJob: Job? = null

    init {
        player.addListener(PlayerServiceEventListener(this))
        // Keeps currentMillis following the position while playing.
        player.addListener { event ->
            when (event) {
                // The loop ends by itself once playerState.isPlaying turns false, so a later Play
                // starts a fresh job; the isActive check prevents a second loop when Play arrives
                // while one still runs.
                PlayEvent.Play -> if (progressJob?.isActive != true) progressJob = scope.launch {
                    while (playerState.isPlaying) {
                        playerState.updateCurrentMillis(player.currentPosition())
                        // Polls ten times a second.
                        delay(100)
                    }
                }
                is PlayEvent.Seek -> playerState.updateCurrentMillis(event.position)
                else -> Unit
            }
        }
    }

    /**
     * When not appending, the item goes right after the current song; if the current song is not
     * queued, currentIndex() is -1 and the item goes to index 0. An item that is already queued
     * stays where it is, but instantPlay still plays it.
     */
    fun insertToQueue(item: GlobalStore.MusicQueueItem, instantPlay: Boolean, append: Boolean) {
        if (musicQueue.none { it.id == item.id }) {
            if (append) musicQueue.add(item) else musicQueue.add(currentIndex() + 1, item)
        }
        // Without instantPlay only the queue is saved here.
        if (instantPlay) launchPlay(item) else scope.launch { savePlayerState() }
    }

    /** Replaces the queue with [items] and plays the first. */
    fun playAll(items: List<GlobalStore.MusicQueueItem>) {
        musicQueue.clear()
        musicQueue.addAll(items)
        // An empty list clears the queue and saves it without stopping the current song.
        items.firstOrNull()?.let { launchPlay(it) } ?: scope.launch { savePlayerState() }
    }

    fun playSongInQueue(id: Long) {
        // An id not in the queue is ignored.
        musicQueue.firstOrNull { it.id == id }?.let { launchPlay(it) }
    }

    fun removeFromQueue(id: Long) {
        // Removing the current song does not stop it; currentIndex() then returns -1, so next()
        // plays index 0.
        musicQueue.removeAll { it.id == id }
        scope.launch { savePlayerState() }
    }

    fun clearQueue() {
        musicQueue.clear()
        scope.launch { savePlayerState() }
    }

    fun next() {
        // pick returns null on an empty queue, so nothing happens.
        pick(1)?.let { launchPlay(it) }
    }

    fun previous() {
        pick(-1)?.let { launchPlay(it) }
    }

    /** Called when a song ends: replays it under repeat, otherwise goes on with the next. */
    fun autoNext() {
        // Repeat applies only while a song is loaded; it seeks the player back to 0 instead of
        // loading anything.
        if (repeatMode && playerState.hasSong) scope.launch { player.seek(0, true) } else next()
    }

    fun updateShuffleMode(value: Boolean) {
        shuffleMode = value
    }

    fun updateRepeatMode(value: Boolean) {
        repeatMode = value
    }

    fun playOrPause() {
        // With no loaded song there is nothing to resume, so the call is ignored.
        if (!playerState.hasSong) return
        scope.launch {
            // Asks the Player for its real state rather than playerState, so the toggle follows
            // the Player.
            if (player.isPlaying()) player.pause() else player.play()
        }
    }

    /** Seeks to [progress] (0..1) of the current song. */
    fun setSongProgress(progress: Float) {
        val duration = playerState.songInfo?.durationSeconds ?: return
        // For example, a 200 s song at progress 0.25 gives 200 * 1000 * 0.25 = 50000 ms.
        val position = (duration * 1000L * progress).toLong()
        // Shows the new position at once, before the asynchronous seek finishes.
        playerState.updateCurrentMillis(position)
        scope.launch { player.seek(position) }
    }

    fun updateVolume(volume: Float) {
        // The UI value changes synchronously; the Player and the stored preference are updated in
        // the coroutine.
        playerState.volume = volume
        scope.launch {
            player.setVolume(volume)
            dataStore.set(PreferencesKeys.PLAYER_VOLUME, volume)
        }
    }

    /** Restores the queue and the volume saved by an earlier run. */
    suspend fun restore() {
        // A stored queue replaces the current one, and an absent key leaves it as it is. Any
        // failure is logged and the remaining steps are skipped, so a queue that fails to decode
        // also leaves the volume unrestored. Cancellation is rethrown so the caller's scope can
        // still cancel.
        try {
            dataStore.get(PreferencesKeys.PLAYER_MUSIC_QUEUE)?.let {
                musicQueue.clear()
                musicQueue.addAll(Json.decodeFromString<List<GlobalStore.MusicQueueItem>>(it))
            }
            dataStore.get(PreferencesKeys.PLAYER_VOLUME)?.let {
                playerState.volume = it
                player.setVolume(it)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.e(TAG, "Failed to restore player state", e)
        }
    }

    internal suspend fun savePlayerState() {
        // Encodes a snapshot copy under the key that restore reads.
        dataStore.set(PreferencesKeys.PLAYER_MUSIC_QUEUE, Json.encodeToString(musicQueue.toList()))
    }

    private fun currentId(): Long? =
        if (playerState.fetchingMetadata) playerState.fetchingSongId else playerState.songInfo?.id

    /**
     * Returns -1 when there is no current song or it is not in the queue.
     */
    private fun currentIndex(): Int = musicQueue.indexOfFirst { it.id == currentId() }

    private fun pick(step: Int): GlobalStore.MusicQueueItem? {
        if (musicQueue.isEmpty()) return null
        val index = currentIndex()
        val target = when {
            // Shuffle picks any index except the current one; with index -1, every index is a
            // candidate.
            shuffleMode && musicQueue.size > 1 -> musicQueue.indices.filter { it != index }.random()
            // With no current song, both directions start from the first item.
            index == -1 -> 0
            else -> (index + step).mod(musicQueue.size)
        }
        return musicQueue[target]
    }

    private fun launchPlay(song: GlobalStore.MusicQueueItem) {
        playJob?.cancel()
        playJob = scope.launch { playSongInQueueAndSave(song, true) }
    }

    /**
     * Loads [song] and hands it to the player, playing it at once when [instantPlay].
     */
    internal suspend fun play(song: GlobalStore.MusicQueueItem, instantPlay: Boolean) {
        // The preview comes from the queue item, so the UI shows the song at once. The new sign is
        // taken under the same lock as these writes.
        val sign = playerMutex.withLock {
            playerState.fetchingSongId = song.id
            playerState.previewMetadata = PlayerUIState.PreviewMetadata(
                song.id, song.displayId, song.name, song.authorName, song.image, song.length
            )
            playerState.setFetchingMetadata(true)
            playerState.downloadProgress = 0f
            ++playerJobSign
        }
        try {
            // Silences the old song while the new one loads.
            if (instantPlay) player.pause()
            // The cache is keyed by displayId.
            val cached = songCache.get(song.displayId)
            val detail: SongModule.PublicSongDetail
            val audio: ByteArray
            val cover: ByteArray
            if (cached != null) {
                detail = cached.metadata
                audio = cached.audio.readByteArray()
                cover = cached.cover.readByteArray()
            } else {
                val resp = api.songModule.detail(song.displayId)
                // On a server error, the server's message is shown and the fetching state is
                // cleared, but only if this is still the latest load.
                if (!resp.ok) {
                    global.alert(resp.errData<CommonError>().msg)
                    endFailedLoad(sign)
                    return
                }
                detail = resp.okData<SongModule.PublicSongDetail>()
                // The sign goes with the download so its progress reports can be matched to this
                // load.
                audio = downloadAudio(detail.audioUrl, sign)
                cover = CoverBytesFetcher(this, detail).fetch()
                // Stores fresh Buffers wrapping the downloaded arrays.
                songCache.save(SongCache.Item(song.displayId, detail, Buffer().apply { write(audio) }, Buffer().apply { write(cover) }))
            }
            // Seconds are converted to milliseconds, and the numeric id is passed as a string.
            val item = SongItem(detail.id.toString(), detail.title, detail.uploaderName, audio, cover, detail.durationSeconds * 1000L)
            playerMutex.withLock {
                // A newer load has started, so this one returns without touching the Player or the
                // state; the lock is released on return.
                if (playerJobSign != sign) return
                player.prepare(item, instantPlay)
                playerState.isBuffering = false
            }
            // Runs outside the lock with the same sign as this load.
            PlayerSongUpdater(this, sign).update(detail)
            // Only loads that play at once are passed to SongTouchReporter.
            if (instantPlay) SongTouchReporter(item, this).report()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.e(TAG, "Failed to play song", e)
            global.alert(e.message)
            endFailedLoad(sign)
        }
    }

    /**
     * The sign check keeps a failed old load from clearing the fetching indicator of a newer one.
     */
    private suspend fun endFailedLoad(sign: Int) = playerMutex.withLock {
        if (playerJobSign == sign) {
            playerState.setFetchingMetadata(false)
            playerState.isBuffering = false
        }
    }

    private suspend fun downloadAudio(url: String, sign: Int): ByteArray {
        // The HEAD request gives the expected length for progress. It is null when HEAD fails or
        // the response carries no Content-Length.
        val headContentLength = downloadHttpClient.head(url).let { if (it.status.isSuccess()) it.contentLength() else null }
        // The response is read inside execute; the bytes collected by ProgressBufferReader become
        // the returned array.
        return downloadHttpClient.prepareGet(url).execute { response ->
            if (!response.status.isSuccess()) error("Failed to download audio: ${response.status}")
            ProgressBufferReader(headContentLength) { reportDownloadProgress(sign, it) }(response)
        }.readByteArray()
    }

    companion object {
        private const val TAG = "player"
    }
}
