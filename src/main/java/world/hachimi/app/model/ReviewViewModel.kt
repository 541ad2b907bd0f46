/*
 * Contributor review list built on ReviewPageViewModel. Each mount or retry first asks the server
 * whether the signed-in user is a contributor, and only a contributor then fetches the current
 * page through the contributor page request. Paging calls reach loadPage, which fetches without
 * changing initializeStatus. detail pushes the route for one review's detail.
 */
package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
    api: ApiClient,
    global: GlobalStore,
) : ReviewPageViewModel(api, global) {
    /**
     * Held as snapshot state, so the screen recomposes when the check result arrives.
     */
    private var contributor by mutableStateOf(false)

    fun isContributor(): Boolean = contributor

    fun mounted() {
        // Every mount checks the signed-in user again and reloads the page shown, so a decision made in a detail appears.
        initialize()
    }

    fun retry() {
        initializeStatus = InitializeStatus.INIT
        initialize()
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
                // A non-contributor becomes LOADED without any page request; a contributor becomes
                // LOADED only when fetchPage returned true, and otherwise FAILED.
                if (!contributor || fetchPage(api.publishModule::reviewPageContributor)) initializeStatus = InitializeStatus.LOADED
                else initializeStatus = InitializeStatus.FAILED
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to initialize review list", e)
                global.alert(e.message)
                initializeStatus = InitializeStatus.FAILED
            }
        }
    }

    /**
     * Failures here only alert and leave initializeStatus and the previous items as they were;
     * fetchPage has already alerted a refused request.
     */
    override fun loadPage() {
        viewModelScope.launch {
            try {
                fetchPage(api.publishModule::reviewPageContributor)
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to load review page", e)
                global.alert(e.message)
            }
        }
    }

    companion object {
        private const val TAG = "ReviewViewModel"
    }
}
