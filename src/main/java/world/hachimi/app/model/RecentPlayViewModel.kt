/*
 * Loads the play history in pages of 20 through a cursor request and keeps the rows in a snapshot
 * list that the screen observes. mounted and retry ask for the first page with a null cursor, and
 * on success that page replaces the list. loadMore passes the play time of the last row so that
 * the next page continues after it. The loading flag allows one request in flight at a time, and
 * noMore stops paging once a short page arrives. Failures raise an alert through the global store,
 * and the status turns FAILED only while nothing has loaded yet.
 */
package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.module.PlayHistoryModule
import world.hachimi.app.logging.Logger
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

/**
 * The signed-in user's play history, newest first, paged by the play time of the last item shown.
 */
class RecentPlayViewModel(
    private val global: GlobalStore,
    private val api: ApiClient,
) : ViewModel() {
    var initializeStatus by mutableStateOf(InitializeStatus.INIT)
        private set
    var loading by mutableStateOf(false)
        private set
    val history = mutableStateListOf<PlayHistoryModule.PlayHistoryItem>()
    /**
     * Recomputed after every successful page; loadMore does nothing while it is true.
     */
    private var noMore = false

    fun mounted() {
        load(null)
    }

    fun dispose() {
        // Nothing to release: the first page is reloaded on every mount.
    }

    fun retry() {
        initializeStatus = InitializeStatus.INIT
        load(null)
    }

    fun loadMore() {
        // Runs only after a first page has loaded; with an empty history the cursor is null, so
        // this reloads the first page.
        if (initializeStatus == InitializeStatus.LOADED && !noMore) load(history.lastOrNull()?.playTime)
    }

    // Set before the launch, so a loadMore in the same frame sees the request in flight.
    private fun load(cursor: Instant?) {
        if (loading) return
        loading = true
        viewModelScope.launch {
            try {
                val resp = api.playHistoryModule.cursor(PlayHistoryModule.CursorReq(cursor, PAGE_SIZE))
                if (resp.ok) {
                    val list = resp.okData<PlayHistoryModule.CursorResp>().list
                    // Only a first-page load replaces the list; later pages are appended after the
                    // rows already shown.
                    if (cursor == null) history.clear()
                    history.addAll(list)
                    // For example, 7 rows with PAGE_SIZE 20 marks the end, while exactly 20 rows
                    // leaves noMore false, so one more request is made before the end can be seen.
                    noMore = list.size < PAGE_SIZE
                    initializeStatus = InitializeStatus.LOADED
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                    // A failed later page keeps LOADED, so the rows already shown stay on screen.
                    if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to load play history", e)
                global.alert(e.message)
                if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
            } finally {
                loading = false
            }
        }
    }

    fun play(item: PlayHistoryModule.PlayHistoryItem) {
        val song = item.songInfo
        // Builds a queue entry from the row's song info, converting its duration from whole
        // seconds and leaving the source null.
        global.player.insertToQueue(
            GlobalStore.MusicQueueItem(
                song.id, song.displayId, song.title, song.uploaderName,
                song.durationSeconds.seconds, song.coverUrl, null
            ),
            true,
            false
        )
    }

    companion object {
        private const val TAG = "RecentPlayViewModel"
        private const val PAGE_SIZE = 20
    }
}
