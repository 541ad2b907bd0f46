/*
 * Calls unmount on the given AuthViewModel when the Compose effect that returned this object is
 * disposed.
 */
package world.hachimi.app.ui.auth

import androidx.compose.runtime.DisposableEffectResult
import world.hachimi.app.model.AuthViewModel

internal class AuthScreenDisposable(private val vm: AuthViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.unmount()
    }
}
