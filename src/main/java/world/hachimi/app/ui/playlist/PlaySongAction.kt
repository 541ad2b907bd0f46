/*
 * Builds a player queue entry from a playlist song and inserts it into the global player each time
 * it is invoked.
 */
package world.hachimi.app.ui.playlist

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import world.hachimi.app.api.module.PlaylistModule
import world.hachimi.app.model.GlobalStore

internal class PlaySongAction(
  private val store: GlobalStore,
  private val song: PlaylistModule.SongItem
) : () -> Unit {

  override fun invoke() {
    // Seconds become a Duration here, so 185 becomes 3m 5s; the null and the true/false flags pass
    // through unchanged.
    store.player.insertToQueue(
      GlobalStore.MusicQueueItem(
        song.songId,
        song.songDisplayId,
        song.title,
        song.uploaderName,
        song.durationSeconds.toDuration(DurationUnit.SECONDS),
        song.coverUrl,
        null
      ),
      true,
      false
    )
  }
}
