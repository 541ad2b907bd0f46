/*
 * Android media session service that creates an ExoPlayer and a MediaSession when the service is
 * created, and gives that one session to every controller that connects. The session callback
 * restores item uris that were dropped before reaching the session. onDestroy releases the player
 * and then the session.
 */
package world.hachimi.app.service

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Holds the ExoPlayer and its MediaSession; AndroidPlayer drives it through a MediaController.
 */
class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // The true flag makes ExoPlayer manage audio focus for these music attributes, and the
        // noisy handling pauses playback when audio output becomes noisy, such as when headphones
        // are unplugged.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        mediaSession = MediaSession.Builder(this, player)
            .setCallback(object : MediaSession.Callback {
                // Items from the controller carry their file uri in the request metadata as well.
                override fun onAddMediaItems(
                    mediaSession: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>
                ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(mediaItems.map {
                    // Items that already have a local configuration pass unchanged; any other item
                    // gets its uri back from the request metadata.
                    if (it.localConfiguration != null) it else it.buildUpon().setUri(it.requestMetadata.mediaUri).build()
                }.toMutableList())
            })
            .build()
    }

    /**
     * After onDestroy this returns null.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            // The player is released first, through the session that holds it, and then the
            // session itself.
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
