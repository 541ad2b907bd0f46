/*
 * Implements Player by forwarding each call to a media3 MediaController that may still be
 * connecting. controller waits for the future, and withController then runs the call on the
 * controller's application looper. prepare writes the song's bytes to a new temp file, hands that
 * file's uri to the controller and then deletes the previous file. mediaListener turns controller
 * callbacks into PlayEvents and passes each one to every registered listener.
 */
package world.hachimi.app.player

import android.net.Uri
import android.os.Handler
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import world.hachimi.app.applicationContext
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import androidx.media3.common.Player as Media3Player

/**
 * Player over a media3 MediaController connected to PlaybackService. Every controller call runs
 * on the controller's application looper; the audio is handed over as a file in the cache dir.
 */
class AndroidPlayer(private val controllerFuture: ListenableFuture<MediaController>) : Player {
    /**
     * A copy-on-write list, so emit can iterate while listeners are added or removed from another
     * thread.
     */
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    /**
     * The temp file of the item currently set; the next prepare deletes it after the replacement
     * is set.
     */
    private var playingFile: File? = null

    private val mediaListener = object : Media3Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) = emit(if (isPlaying) PlayEvent.Play else PlayEvent.Pause)

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Only the ended state emits; buffering, ready and idle changes are ignored.
            if (playbackState == Media3Player.STATE_ENDED) emit(PlayEvent.End)
        }

        override fun onPlayerError(error: PlaybackException) = emit(PlayEvent.Error(error))

        override fun onPositionDiscontinuity(
            oldPosition: Media3Player.PositionInfo, newPosition: Media3Player.PositionInfo, reason: Int
        ) {
            // Only seek discontinuities are reported, with the new position in milliseconds; other
            // reasons emit nothing.
            if (reason == Media3Player.DISCONTINUITY_REASON_SEEK) emit(PlayEvent.Seek(newPosition.positionMs))
        }
    }

    init {
        // The future completes on the controller's application thread, where listeners may be added.
        controllerFuture.addListener({
            // A failed future yields null here, so no media listener is attached and no events are
            // ever emitted.
            runCatching { controllerFuture.get() }.getOrNull()?.addListener(mediaListener)
        }, MoreExecutors.directExecutor())
    }

    private fun emit(event: PlayEvent) = listeners.forEach { it.onEvent(event) }

    /**
     * Returns at once when connected; otherwise it suspends until the future completes and resumes
     * with the value, or with the failure that get threw.
     */
    private suspend fun controller(): MediaController =
        if (controllerFuture.isDone) controllerFuture.get()
        else suspendCancellableCoroutine { cont ->
            controllerFuture.addListener({ cont.resumeWith(runCatching { controllerFuture.get() }) }, MoreExecutors.directExecutor())
        }

    private suspend fun <T> withController(block: (MediaController) -> T): T {
        val controller = controller()
        // immediate: no re-dispatch when already on the controller's thread.
        return withContext(Handler(controller.applicationLooper).asCoroutineDispatcher().immediate) { block(controller) }
    }

    override suspend fun isPlaying(): Boolean = withController { it.isPlaying }

    override suspend fun currentPosition(): Long = withController { it.currentPosition }

    override suspend fun play() = withController {
        // A song that has ended starts over.
        if (it.playbackState == Media3Player.STATE_ENDED) it.seekTo(0)
        it.play()
    }

    override suspend fun pause() = withController { it.pause() }

    override suspend fun seek(position: Long, autoStart: Boolean) = withController {
        it.seekTo(position)
        if (autoStart) it.play()
    }

    override suspend fun prepare(item: SongItem, autoPlay: Boolean) {
        val file = withContext(Dispatchers.IO) {
            // createTempFile gives each prepare a unique name, so the new file never overwrites
            // the one the controller is still reading.
            val dir = File(applicationContext.cacheDir, "playing").apply { mkdirs() }
            File.createTempFile("song_", ".audio", dir).apply { writeBytes(item.audioBytes) }
        }
        val uri = Uri.fromFile(file)
        // The uri goes both on the item and into its request metadata; PlaybackService restores it
        // from the latter when an item reaches the session without a local configuration.
        val mediaItem = MediaItem.Builder()
            .setMediaId(item.id)
            .setUri(uri)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(item.title)
                    .setArtist(item.artist)
                    .setArtworkData(item.coverBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                    .build()
            )
            .build()
        withController {
            it.setMediaItem(mediaItem)
            // With autoPlay false, the item is prepared but stays paused until play is called.
            it.playWhenReady = autoPlay
            it.prepare()
        }
        // The previous song's file is no longer read once the new item replaced it.
        val previous = playingFile
        playingFile = file
        // Runs only after the controller has taken the new item, so the old file is no longer the
        // one set.
        if (previous != null) withContext(Dispatchers.IO) { previous.delete() }
    }

    override suspend fun setVolume(value: Float) = withController { it.volume = value }

    override fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }
}
