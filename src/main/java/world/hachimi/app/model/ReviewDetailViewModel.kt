/*
 * Shows one submission's review detail and sends an approve or reject decision for it. mounted
 * records the review id and clears the old detail when the id changes, then loads. approve and
 * reject both go through operate, which posts the decision, alerts the given text and reloads the
 * detail on success. The operating flag turns away a second decision while one is running, and
 * initializeStatus falls to FAILED only when no detail has loaded yet.
 */
package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.api.module.PublishModule
import world.hachimi.app.logging.Logger

/**
 * One submission under review; a contributor approves it or sends it back with a comment.
 */
class ReviewDetailViewModel(
    private val api: ApiClient,
    private val global: GlobalStore,
) : ViewModel() {
    var initializeStatus by mutableStateOf(InitializeStatus.INIT)
        private set
    var detail by mutableStateOf<PublishModule.SongPublishReviewDetail?>(null)
        private set
    var operating by mutableStateOf(false)
        private set
    /**
     * The id every request uses; it stays 0 until the first mount with another id.
     */
    private var reviewId = 0L

    fun mounted(reviewId: Long) {
        // Mounting the same id keeps the shown detail and status while it reloads.
        if (reviewId != this.reviewId) {
            this.reviewId = reviewId
            detail = null
            initializeStatus = InitializeStatus.INIT
        }
        load()
    }

    fun dispose() {
        // Nothing to release: the detail is reloaded on every mount.
    }

    fun retry() {
        initializeStatus = InitializeStatus.INIT
        load()
    }

    fun approve() = operate("已通过") { api.publishModule.approve(PublishModule.ApproveReviewReq(reviewId)) }

    fun reject(comment: String) = operate("已退回") { api.publishModule.reject(PublishModule.RejectReviewReq(reviewId, comment)) }

    /**
     * done is the text alerted on success; call performs the request and returns a WebResp whose
     * error side is CommonError.
     */
    private fun operate(done: String, call: suspend () -> WebResp<Unit, CommonError>) {
        if (operating) return
        viewModelScope.launch {
            operating = true
            try {
                val resp = call()
                if (resp.ok) {
                    global.alert(done)
                    // Reloads so the detail shows the submission's state after the decision.
                    load()
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to submit review", e)
                global.alert(e.message)
            } finally {
                operating = false
            }
        }
    }

    /**
     * Each call starts its own request; a reply sets detail and LOADED, while a failure after an
     * earlier success keeps the old detail on screen.
     */
    private fun load() {
        viewModelScope.launch {
            try {
                val resp = api.publishModule.reviewDetail(PublishModule.DetailReq(reviewId))
                if (resp.ok) {
                    detail = resp.okData<PublishModule.SongPublishReviewDetail>()
                    initializeStatus = InitializeStatus.LOADED
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                    if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to load review detail", e)
                global.alert(e.message)
                if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
            }
        }
    }

    companion object {
        private const val TAG = "ReviewDetailViewModel"
    }
}
