package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.api.module.UserModule
import world.hachimi.app.logging.Logger
import world.hachimi.app.nav.Route

/**
 * Search results for the query and type of the current search route; each type keeps its own list.
 */
class SearchViewModel(
    private val global: GlobalStore,
    private val api: ApiClient,
) : ViewModel() {
    enum class SearchType { SONG, USER }

    var query by mutableStateOf("")
        private set
    var searchType by mutableStateOf(SearchType.SONG)
        private set
    var loading by mutableStateOf(false)
        private set
    var songData by mutableStateOf(emptyList<SongModule.SearchSongItem>())
        private set
    var userData by mutableStateOf(emptyList<UserModule.PublicUserProfile>())
        private set
    private var searchJob: Job? = null

    fun mounted(query: String, type: SearchType) {
        this.query = query
        searchType = type
        // A newer search replaces one still running, so an older reply never overwrites it.
        searchJob?.cancel()
        // Set before the launch, so the screen shows loading as soon as the route mounts.
        loading = true
        searchJob = viewModelScope.launch {
            try {
                if (type == SearchType.SONG) {
                    val resp = api.songModule.search(SongModule.SearchReq(query))
                    // Only the list of this search's type changes. The other type keeps its last
                    // results.
                    if (resp.ok) songData = resp.okData<SongModule.SearchResp>().hits
                    else global.alert(resp.errData<CommonError>().msg)
                } else {
                    val resp = api.userModule.search(UserModule.SearchReq(query))
                    if (resp.ok) userData = resp.okData<UserModule.SearchResp>().hits
                    else global.alert(resp.errData<CommonError>().msg)
                }
            } catch (e: CancellationException) {
                // A replaced search ends without an alert.
                throw e
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to search", e)
                global.alert(e.message)
            }
            // This is not in finally, so a cancelled search leaves loading to the newer one that
            // replaced it.
            loading = false
        }
    }

    fun dispose() {
        // Nothing to release: the next mount starts its own search.
    }

    /** Opens the search route for [query] and [type]; the screen then mounts that search. */
    fun search(query: String = this.query, type: SearchType = searchType) {
        // Pushing the query and type already shown adds no entry, because Navigator.push ignores
        // an equal route.
        global.nav.push(Route.Root.Search(query, type))
    }

    companion object {
        private const val TAG = "SearchViewModel"
    }
}
