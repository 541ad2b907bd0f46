/*
 * Click action that builds a queue entry from one song's id, display id, title, uploader, cover
 * and duration, then hands it to the global player's insertToQueue. The duration goes from whole
 * seconds to a Duration, and source stays null.
 */
package world.hachimi.app.ui.userspace

import kotlin.time.Duration.Companion.seconds

import world.hachimi.app.api.module.SongModule
import world.hachimi.app.model.GlobalStore

class UserSpacePlaySong(
    private val global: GlobalStore,
    private val song: SongModule.PublicSongDetail,
) : () -> Unit {
        override fun invoke() {
            global.player.insertToQueue(
                GlobalStore.MusicQueueItem(
                    id = song.id,
                    displayId = song.displayId,
                    name = song.title,
                    authorName = song.uploaderName,
                    length = song.durationSeconds.seconds,
                    image = song.coverUrl,
                    source = null
                ),
                true,
                false
            )
        }
    }
