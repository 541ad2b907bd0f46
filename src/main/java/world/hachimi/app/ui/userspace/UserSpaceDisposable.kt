/*
 * Returning this from a DisposableEffect makes leaving composition call the view model's dispose.
 */
package world.hachimi.app.ui.userspace

import androidx.compose.runtime.DisposableEffectResult

import world.hachimi.app.model.UserSpaceViewModel

class UserSpaceDisposable(private val vm: UserSpaceViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.dispose()
    }
}
