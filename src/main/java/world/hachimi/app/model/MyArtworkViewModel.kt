package world.hachimi.app.model

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import world.hachimi.app.api.ApiClient
import world.hachimi.app.logging.Logger
import world.hachimi.app.nav.Route

/**
 * The signed-in user's own submissions with their review state, page by page (pages count from 0).
 */
class MyArtworkViewModel(
    global: GlobalStore,
    api: ApiClient,
) : ReviewPageViewModel(api, global) {
    fun mounted() {
        // Reloaded on every mount, so a work just published shows at once.
        loadPage()
    }

    fun retry() {
        // Back to INIT so that a retry which fails again shows FAILED rather than the stale state.
        initializeStatus = InitializeStatus.INIT
        loadPage()
    }

    fun publish() {
        global.nav.push(Route.Root.CreationCenter.Publish)
    }

    override fun loadPage() {
        viewModelScope.launch {
            try {
                // A failed reload after a successful load keeps LOADED, so the page already shown
                // stays. Only a first load that fails shows the failure screen.
                if (fetchPage(api.publishModule::reviewPage)) initializeStatus = InitializeStatus.LOADED
                else if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to load my artworks", e)
                global.alert(e.message)
                if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
            }
        }
    }

    companion object {
        private const val TAG = "MyArtworkViewModel"
    }
}
