package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.module.PublishModule
import world.hachimi.app.logging.Logger
import world.hachimi.app.nav.Route

/**
 * The signed-in user's own submissions with their review state, page by page (pages count from 0).
 */
class MyArtworkViewModel(
    private val global: GlobalStore,
    private val api: ApiClient,
) : ViewModel() {
    var initializeStatus by mutableStateOf(InitializeStatus.INIT)
        private set
    var total by mutableStateOf(0L)
        private set
    var items by mutableStateOf(emptyList<PublishModule.SongPublishReviewBrief>())
        private set
    var loading by mutableStateOf(false)
        private set
    var currentPage by mutableStateOf(0)
        private set
    var pageSize by mutableStateOf(10)
        private set

    fun mounted() {
        // Reloaded on every mount, so a work just published shows at once.
        loadPage()
    }

    fun dispose() {
        // Nothing to release: the page is reloaded on every mount.
    }

    fun retry() {
        initializeStatus = InitializeStatus.INIT
        loadPage()
    }

    fun updatePageSize(size: Int) {
        pageSize = size
        currentPage = 0
        loadPage()
    }

    fun goToPage(page: Int) {
        currentPage = page
        loadPage()
    }

    fun publish() {
        global.nav.push(Route.Root.CreationCenter.Publish)
    }

    private fun loadPage() {
        viewModelScope.launch {
            loading = true
            try {
                val resp = api.publishModule.reviewPage(PublishModule.PageReq(currentPage, pageSize))
                if (resp.ok) {
                    val data = resp.okData<PublishModule.PageResp>()
                    items = data.data
                    total = data.total
                    initializeStatus = InitializeStatus.LOADED
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                    if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to load my artworks", e)
                global.alert(e.message)
                if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
            } finally {
                loading = false
            }
        }
    }

    companion object {
        private const val TAG = "MyArtworkViewModel"
    }
}
