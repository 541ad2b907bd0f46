/*
 * Holds the user's playlist list and two dialogs: one creates a playlist, the other picks a
 * playlist for a song. refreshPlaylists is the single loader; a call made while one runs is
 * dropped because of playlistIsLoading. Adding a song takes three steps. setToBeAddedSongId
 * records the song, addToPlaylist opens the chooser and reloads the list, and confirmAddToPlaylist
 * sends the pair only when both are set. A successful create or add closes its dialog and reloads.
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
import world.hachimi.app.api.module.PlaylistModule
import world.hachimi.app.logging.Logger

/**
 * The signed-in user's playlists, creating one, and adding a song to one of them (the footer
 * player's dialog). The screen and the dialogs share this view model.
 */
class PlaylistViewModel(
    private val api: ApiClient,
    private val global: GlobalStore,
) : ViewModel() {
    var initializeStatus by mutableStateOf(InitializeStatus.INIT)
        private set
    var playlists by mutableStateOf(emptyList<PlaylistModule.PlaylistItem>())
        private set
    /**
     * Also serves as the guard in refreshPlaylists. The check and the set happen before the first
     * suspension, so two launched loads cannot both pass.
     */
    var playlistIsLoading by mutableStateOf(false)
        private set

    var showCreatePlaylistDialog by mutableStateOf(false)
        private set
    var createPlaylistName by mutableStateOf("")
    var createPlaylistDescription by mutableStateOf("")
    var createPlaylistPrivate by mutableStateOf(false)
    var createPlaylistOperating by mutableStateOf(false)
        private set

    var showPlaylistDialog by mutableStateOf(false)
        private set
    var selectedPlaylistId by mutableStateOf<Long?>(null)
    var addingToPlaylistOperating by mutableStateOf(false)
        private set
    /**
     * Kept after a successful add; only setToBeAddedSongId changes it.
     */
    private var toBeAddedSongId: Long? = null

    fun mounted() {
        refreshPlaylists()
    }

    fun dispose() {
        // Nothing to release: the list is reloaded on every mount.
    }

    fun retry() {
        // Back to INIT so that another failure can mark FAILED again.
        initializeStatus = InitializeStatus.INIT
        refreshPlaylists()
    }

    private fun refreshPlaylists() {
        viewModelScope.launch {
            // A call made while a load runs returns at once rather than waiting.
            if (playlistIsLoading) return@launch
            playlistIsLoading = true
            try {
                val resp = api.playlistModule.list()
                if (resp.ok) {
                    playlists = resp.okData<PlaylistModule.ListResp>().playlists
                    initializeStatus = InitializeStatus.LOADED
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                    // Only a first load is marked FAILED; later failures keep the list and only
                    // alert.
                    if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to load playlists", e)
                global.alert(e.message)
                if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
            } finally {
                playlistIsLoading = false
            }
        }
    }

    fun createPlaylist() {
        // Each open starts from an empty form.
        createPlaylistName = ""
        createPlaylistDescription = ""
        createPlaylistPrivate = false
        showCreatePlaylistDialog = true
    }

    fun confirmCreatePlaylist() {
        viewModelScope.launch {
            createPlaylistOperating = true
            try {
                // A blank description is sent as null, and the private toggle is inverted into
                // isPublic.
                val resp = api.playlistModule.create(
                    PlaylistModule.CreatePlaylistReq(
                        name = createPlaylistName,
                        description = createPlaylistDescription.ifBlank { null },
                        isPublic = !createPlaylistPrivate,
                    )
                )
                if (resp.ok) {
                    // On failure the dialog stays open with its input.
                    showCreatePlaylistDialog = false
                    refreshPlaylists()
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to create playlist", e)
                global.alert(e.message)
            } finally {
                createPlaylistOperating = false
            }
        }
    }

    fun cancelCreatePlaylist() {
        showCreatePlaylistDialog = false
    }

    fun setToBeAddedSongId(id: Long) {
        toBeAddedSongId = id
    }

    /** Opens the playlist chooser for the song set by [setToBeAddedSongId]. */
    fun addToPlaylist() {
        // Clears the previous choice, so confirming does nothing until the user picks a playlist.
        selectedPlaylistId = null
        showPlaylistDialog = true
        refreshPlaylists()
    }

    fun confirmAddToPlaylist() {
        viewModelScope.launch {
            // Both ids are checked before the operating flag is set, so a missing one leaves the
            // dialog unchanged.
            val playlistId = selectedPlaylistId ?: return@launch
            val songId = toBeAddedSongId ?: return@launch
            addingToPlaylistOperating = true
            try {
                val resp = api.playlistModule.addSong(PlaylistModule.AddSongReq(playlistId, songId))
                if (resp.ok) {
                    showPlaylistDialog = false
                    refreshPlaylists()
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to add song to playlist", e)
                global.alert(e.message)
            } finally {
                addingToPlaylistOperating = false
            }
        }
    }

    fun cancelAddToPlaylist() {
        showPlaylistDialog = false
    }

    companion object {
        private const val TAG = "PlaylistViewModel"
    }
}
