/*
 * Loads one playlist by id through detailPrivate and exposes its info and songs as Compose state
 * for a detail screen. mounted stores the id, and every change (removing a song, saving the edit
 * dialog, uploading a cover) calls the API and then reloads through refresh on success. The screen
 * therefore shows server data rather than applying local edits. initializeStatus moves to FAILED
 * only from INIT, so a failed reload after a good load keeps the old data and only alerts.
 */
package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.name
import io.github.vinceglb.filekit.readBytes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import kotlinx.io.Buffer
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.module.PlaylistModule
import world.hachimi.app.logging.Logger

/**
 * One playlist of the signed-in user: its info and songs, play all, removing a song, editing the
 * name, description and privacy, and uploading a cover.
 */
class PlaylistDetailViewModel(
    private val api: ApiClient,
    private val global: GlobalStore,
) : ViewModel() {
    var initializeStatus by mutableStateOf(InitializeStatus.INIT)
        private set
    var playlistInfo by mutableStateOf<PlaylistModule.PlaylistItem?>(null)
        private set
    var songs by mutableStateOf(emptyList<PlaylistModule.SongItem>())
        private set
    /**
     * Null until mounted; every action before that returns without doing anything.
     */
    private var playlistId: Long? = null

    var showEditDialog by mutableStateOf(false)
        private set
    /**
     * Filled by edit() from playlistInfo and sent back by confirmEdit.
     */
    var editName by mutableStateOf("")
    var editDescription by mutableStateOf("")
    /**
     * The inverse of the playlist's isPublic flag.
     */
    var editPrivate by mutableStateOf(false)
    var editOperating by mutableStateOf(false)
        private set

    var coverUploading by mutableStateOf(false)
        private set
    /**
     * Fraction from 0 to 1 of the bytes sent.
     */
    var coverUploadingProgress by mutableStateOf(0f)
        private set

    fun mounted(playlistId: Long) {
        this.playlistId = playlistId
        refresh()
    }

    /** Drops the loaded playlist, so the next mount shows no stale data while it loads. */
    fun dispose() {
        // playlistId is kept, so retry or refresh still target the same playlist.
        initializeStatus = InitializeStatus.INIT
        playlistInfo = null
        songs = emptyList()
        showEditDialog = false
    }

    fun retry() {
        // Back to INIT so that another failure can mark FAILED again.
        initializeStatus = InitializeStatus.INIT
        refresh()
    }

    private fun refresh() {
        val id = playlistId ?: return
        viewModelScope.launch {
            try {
                val resp = api.playlistModule.detailPrivate(PlaylistModule.PlaylistIdReq(id))
                if (resp.ok) {
                    val data = resp.okData<PlaylistModule.DetailResp>()
                    playlistInfo = data.playlistInfo
                    songs = data.songs
                    // Marks LOADED from any earlier status, including FAILED.
                    initializeStatus = InitializeStatus.LOADED
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                    // Only a first load shows the failed screen; a failed reload keeps the loaded
                    // data.
                    if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to load playlist $id", e)
                global.alert(e.message)
                if (initializeStatus == InitializeStatus.INIT) initializeStatus = InitializeStatus.FAILED
            }
        }
    }

    /** Replaces the queue with the playlist's songs in order and plays the first. */
    fun playAll() {
        // An empty playlist clears the queue without starting anything, as PlayerService.playAll
        // does for an empty list.
        global.player.playAll(songs.map {
            GlobalStore.MusicQueueItem(
                id = it.songId,
                displayId = it.songDisplayId,
                name = it.title,
                authorName = it.uploaderName,
                length = it.durationSeconds.seconds,
                image = it.coverUrl,
                source = null,
            )
        })
    }

    fun removeFromPlaylist(songId: Long) {
        val id = playlistId ?: return
        viewModelScope.launch {
            try {
                val resp = api.playlistModule.removeSong(PlaylistModule.RemoveSongReq(id, songId))
                // On success the whole playlist is reloaded rather than removing the row locally.
                if (resp.ok) refresh() else global.alert(resp.errData<CommonError>().msg)
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to remove song $songId", e)
                global.alert(e.message)
            }
        }
    }

    fun edit() {
        val info = playlistInfo ?: return
        editName = info.name
        // A missing description edits as empty text.
        editDescription = info.description ?: ""
        editPrivate = !info.isPublic
        showEditDialog = true
    }

    fun cancelEdit() {
        showEditDialog = false
    }

    fun confirmEdit() {
        val id = playlistId ?: return
        viewModelScope.launch {
            editOperating = true
            try {
                val resp = api.playlistModule.update(
                    PlaylistModule.UpdatePlaylistReq(id, editName, editDescription.ifBlank { null }, !editPrivate)
                )
                if (resp.ok) {
                    showEditDialog = false
                    refresh()
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to update playlist $id", e)
                global.alert(e.message)
            } finally {
                editOperating = false
            }
        }
    }

    /** Picks an image and uploads it as the cover, reporting the upload's progress. */
    fun editCover() {
        val id = playlistId ?: return
        viewModelScope.launch {
            // A cancelled picker returns before any upload state changes.
            val file = FileKit.openFilePicker(type = FileKitType.Image) ?: return@launch
            coverUploading = true
            coverUploadingProgress = 0f
            try {
                val bytes = file.readBytes()
                val resp = api.playlistModule.setCover(
                    PlaylistModule.SetCoverReq(id), file.name, Buffer().apply { write(bytes) }
                ) { sent, _ ->
                    coverUploadingProgress = (sent.toDouble() / bytes.size).toFloat().coerceIn(0f, 1f)
                }
                if (resp.ok) refresh() else global.alert(resp.errData<CommonError>().msg)
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to upload cover of playlist $id", e)
                global.alert(e.message)
            } finally {
                // The progress value is left at its last number and is reset only by the next
                // upload.
                coverUploading = false
            }
        }
    }

    companion object {
        private const val TAG = "PlaylistDetailViewModel"
    }
}
