/*
 * Loads the home screen's recent and hot song lists, one request after the other, and tracks
 * whether the first load worked. mounted and retry both go through refresh, which the loading flag
 * keeps to one run at a time. Errors go to GlobalStore's alerts, and only a failure before any
 * success shows the failed state.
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
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.logging.Logger

/**
 * The home screen: the recently published songs and the hot songs.
 */
class MainViewModel(
    private val api: ApiClient,
    private val global: GlobalStore,
) : ViewModel() {
    var initializeStatus by mutableStateOf(InitializeStatus.INIT)
        private set
    var loading by mutableStateOf(false)
        private set
    var recentSongs by mutableStateOf(emptyList<SongModule.PublicSongDetail>())
        private set
    var hotSongs by mutableStateOf(emptyList<SongModule.PublicSongDetail>())
        private set

    fun mounted() {
        refresh()
    }

    fun dispose() {
        // Nothing to release: the lists are reloaded on every mount.
    }

    /**
     * Resets to INIT first, so a new failure counts as FAILED again.
     */
    fun retry() {
        initializeStatus = InitializeStatus.INIT
        refresh()
    }

    private fun refresh() {
        // loading is set before the coroutine starts, so a second call made before the first one
        // ends returns here.
        if (loading) return
        loading = true
        viewModelScope.launch {
            try {
                val recent = api.songModule.recent()
                val hot = api.songModule.hot()
                // The lists change only when both calls succeed, so the screen never pairs a fresh
                // list with a stale one.
                if (recent.ok && hot.ok) {
                    recentSongs = recent.okData<SongModule.RecentResp>().songs
                    hotSongs = hot.okData<SongModule.SongListResp>().songs
                    initializeStatus = InitializeStatus.LOADED
                } else {
                    // When both calls fail, the recent error is the one shown, since it is checked
                    // first.
                    global.alert((if (!recent.ok) recent.errData<CommonError>() else hot.errData<CommonError>()).msg)
                    // After a success, a later failed refresh keeps LOADED and the old lists and
                    // only shows an alert.
                    if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to load songs", e)
                global.alert(e.message)
                if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
            } finally {
                // Cleared even after an exception, so a later mount or retry can load again.
                loading = false
            }
        }
    }

    companion object {
        private const val TAG = "MainViewModel"
    }
}
