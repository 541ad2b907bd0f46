/*
 * Removes one song from the playlist through the view model, identified by its songId, when
 * invoked.
 */
package world.hachimi.app.ui.playlist

import world.hachimi.app.api.module.PlaylistModule
import world.hachimi.app.model.PlaylistDetailViewModel

internal class RemoveSongAction(
  private val vm: PlaylistDetailViewModel,
  private val song: PlaylistModule.SongItem
) : () -> Unit {

  override fun invoke() {
    vm.removeFromPlaylist(song.songId)
  }
}
