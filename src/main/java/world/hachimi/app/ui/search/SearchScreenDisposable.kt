/*
 * Serves as a DisposableEffect result that, when the effect ends, disposes the wrapped
 * SearchViewModel.
 */
package world.hachimi.app.ui.search

import androidx.compose.runtime.DisposableEffectResult
import world.hachimi.app.model.SearchViewModel

class SearchScreenDisposable(
    private val vm: SearchViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.dispose()
    }
}
