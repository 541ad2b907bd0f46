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
 * Every submission waiting for or past review, page by page (pages count from 0), for contributors.
 */
class ReviewViewModel(
    private val api: ApiClient,
    private val global: GlobalStore,
) : ViewModel() {
    var initializeStatus by mutableStateOf(InitializeStatus.INIT)
        private set
    private var contributor by mutableStateOf(false)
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

    fun isContributor(): Boolean = contributor

    fun mounted() {
        // Every mount checks the signed-in user again and reloads the page shown, so a decision made in a detail appears.
        initialize()
    }

    fun dispose() {
        // Nothing to release: the page is reloaded on every mount.
    }

    fun retry() {
        initializeStatus = InitializeStatus.INIT
        initialize()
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

    fun detail(item: PublishModule.SongPublishReviewBrief) {
        global.nav.push(Route.Root.ContributorCenter.ReviewDetail(item.reviewId))
    }

    private fun initialize() {
        viewModelScope.launch {
            try {
                val resp = api.publishModule.checkContributor()
                if (!resp.ok) {
                    global.alert(resp.errData<CommonError>().msg)
                    initializeStatus = InitializeStatus.FAILED
                    return@launch
                }
                contributor = resp.okData<PublishModule.ContributorCheckResp>().isContributor
                if (!contributor || fetchPage()) initializeStatus = InitializeStatus.LOADED
                else initializeStatus = InitializeStatus.FAILED
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to initialize review list", e)
                global.alert(e.message)
                initializeStatus = InitializeStatus.FAILED
            }
        }
    }

    private fun loadPage() {
        viewModelScope.launch {
            try {
                fetchPage()
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to load review page", e)
                global.alert(e.message)
            }
        }
    }

    /** Loads [currentPage]; false when the server refused it (already alerted). */
    private suspend fun fetchPage(): Boolean {
        loading = true
        try {
            val resp = api.publishModule.reviewPageContributor(PublishModule.PageReq(currentPage, pageSize))
            if (!resp.ok) {
                global.alert(resp.errData<CommonError>().msg)
                return false
            }
            val data = resp.okData<PublishModule.PageResp>()
            items = data.data
            total = data.total
            return true
        } finally {
            loading = false
        }
    }

    companion object {
        private const val TAG = "ReviewViewModel"
    }
}
