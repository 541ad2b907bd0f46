/*
 * Lets a DisposableEffect dispose the playlist detail view model when the effect leaves
 * composition.
 */
package world.hachimi.app.ui.playlist

import androidx.compose.runtime.DisposableEffectResult

import world.hachimi.app.model.PlaylistDetailViewModel

internal class PlaylistDetailDisposable(
  private val vm: PlaylistDetailViewModel
) : DisposableEffectResult {

  override fun dispose() {
    vm.dispose()
  }
}
