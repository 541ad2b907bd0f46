package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.api.module.PublishModule

/**
 * Submissions with their review state, page by page (pages count from 0); [loadPage] reloads the page shown.
 */
abstract class ReviewPageViewModel(
    protected val api: ApiClient,
    protected val global: GlobalStore,
) : ViewModel() {
    var initializeStatus by mutableStateOf(InitializeStatus.INIT)
        /**
         * Subclasses decide when the screen counts as loaded or failed.
         */
        protected set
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

    fun dispose() {
        // Nothing to release: the page is reloaded on every mount.
    }

    fun updatePageSize(size: Int) {
        pageSize = size
        // A new size goes back to page 0 because the old page number may lie past the end. For
        // example, page 4 at 10 per page starts at item 40, and at 50 per page it starts at item
        // 200.
        currentPage = 0
        loadPage()
    }

    fun goToPage(page: Int) {
        currentPage = page
        loadPage()
    }

    protected abstract fun loadPage()

    /** Loads [currentPage] with [request]; false when the server refused it (already alerted). */
    protected suspend fun fetchPage(
        request: suspend (PublishModule.PageReq) -> WebResp<PublishModule.PageResp, CommonError>,
    ): Boolean {
        // The flag is cleared in finally, even when [request] throws. The exception reaches the
        // caller.
        loading = true
        try {
            val resp = request(PublishModule.PageReq(currentPage, pageSize))
            if (!resp.ok) {
                global.alert(resp.errData<CommonError>().msg)
                return false
            }
            val data = resp.okData<PublishModule.PageResp>()
            // Items and total change together, and only on success; a refused page keeps the one
            // shown.
            items = data.data
            total = data.total
            return true
        } finally {
            loading = false
        }
    }
}
