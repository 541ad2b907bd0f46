/*
 * Loads a user's profile and songs for the user space and handles edits to one's own profile.
 * mounted resolves a null uid to the signed-in user and clears the data when the shown user
 * changes. It then fetches the profile and then the song list in one coroutine, and replies for a
 * uid no longer shown are dropped. The edit dialogs copy the current profile value into an
 * editable field; confirming sends an update, closes the dialogs, refreshes the profile and, for a
 * name change, updates the global user info. An avatar change picks an image, uploads it with
 * progress tracking and refreshes the same way.
 */
package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.name
import io.github.vinceglb.filekit.readBytes
import io.ktor.client.content.ProgressListener
import kotlinx.coroutines.launch
import kotlinx.io.Buffer
import kotlin.time.Duration.Companion.seconds
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.api.module.UserModule
import world.hachimi.app.logging.Logger

/**
 * A user's space: the profile and the user's songs. On one's own space the nickname, bio and
 * avatar can be changed and one can log out.
 */
class UserSpaceViewModel(
    private val api: ApiClient,
    private val global: GlobalStore,
) : ViewModel() {
    var uid by mutableStateOf<Long?>(null)
        private set
    var profile by mutableStateOf<UserModule.PublicUserProfile?>(null)
        private set
    var songs by mutableStateOf<List<SongModule.PublicSongDetail>>(emptyList())
        private set
    /**
     * False while no uid is resolved; the signed-in uid is read on each access, so the result
     * follows the current sign-in.
     */
    val myself: Boolean get() = uid != null && uid == global.userInfo?.uid
    var operating by mutableStateOf(false)
        private set

    var showEditUsername by mutableStateOf(false)
        private set
    var editUsernameValue by mutableStateOf("")
    var showEditBio by mutableStateOf(false)
        private set
    var editBioValue by mutableStateOf("")
    /**
     * True from the moment a file is picked until its upload finishes or fails.
     */
    var avatarUploading by mutableStateOf(false)
        private set
    /**
     * Fraction of the file's bytes sent, from 0 to 1, reset to 0 at the start of each upload.
     */
    var avatarUploadProgress by mutableFloatStateOf(0f)
        private set

    /** A null [uid] is the signed-in user's own space. */
    fun mounted(uid: Long?) {
        val id = uid ?: global.userInfo?.uid
        // Mounting the same user keeps the loaded profile and songs visible during the refresh.
        if (id != this.uid) {
            profile = null
            songs = emptyList()
        }
        this.uid = id
        // With no uid given and nobody signed in, nothing is loaded and the space stays empty.
        if (id == null) return
        viewModelScope.launch {
            // Runs to completion before the song request starts, and it catches its own failures
            // so the songs still load.
            refreshProfile(id)
            try {
                val resp = api.songModule.pageByUser(SongModule.PageByUserReq(userId = id))
                // The songs are kept only if the space still shows this id when the reply arrives.
                if (resp.ok) resp.okData<SongModule.PageByUserResp>().let { if (this@UserSpaceViewModel.uid == id) songs = it.songs }
                else global.alert(resp.errData<CommonError>().msg)
            } catch (e: Throwable) {
                Logger.e(TAG, "Failed to get songs", e)
                global.alert(e.message)
            }
        }
    }

    /**
     * Only closes the dialogs: one view model serves every user space, and a space that is left
     * may dispose after the next one has mounted, so the loaded data stays (mounted replaces it).
     */
    fun dispose() {
        cancelEdit()
    }

    private suspend fun refreshProfile(id: Long) {
        try {
            val resp = api.userModule.profile(UserModule.ProfileReq(id))
            // A reply for a space that is no longer shown is dropped.
            if (resp.ok) resp.okData<UserModule.PublicUserProfile>().let { if (uid == id) profile = it }
            else global.alert(resp.errData<CommonError>().msg)
        } catch (e: Throwable) {
            Logger.e(TAG, "Failed to get profile", e)
            global.alert(e.message)
        }
    }

    fun editUsername() {
        editUsernameValue = profile?.username ?: ""
        showEditUsername = true
    }

    fun editBio() {
        editBioValue = profile?.bio ?: ""
        showEditBio = true
    }

    fun cancelEdit() {
        showEditUsername = false
        showEditBio = false
    }

    fun confirmEditUsername() = updateProfile(UserModule.UpdateProfileReq(username = editUsernameValue))

    fun confirmEditBio() = updateProfile(UserModule.UpdateProfileReq(bio = editBioValue))

    private fun updateProfile(req: UserModule.UpdateProfileReq) {
        viewModelScope.launch {
            operating = true
            try {
                val resp = api.userModule.updateProfile(req)
                if (resp.ok) {
                    cancelEdit()
                    uid?.let { refreshProfile(it) }
                    // Passes the name from the profile that refreshProfile just stored; if that
                    // refresh failed or was dropped, the name already held in profile is sent.
                    if (req.username != null) global.updateUserInfo(name = profile?.username)
                } else global.alert(resp.errData<CommonError>().msg)
            } catch (e: Throwable) {
                Logger.e(TAG, "Failed to update profile", e)
                global.alert(e.message)
            } finally {
                operating = false
            }
        }
    }

    fun changeAvatar() {
        viewModelScope.launch {
            // A cancelled picker returns null and ends here without touching the upload state.
            val file = FileKit.openFilePicker(type = FileKitType.Image) ?: return@launch
            avatarUploading = true
            avatarUploadProgress = 0f
            try {
                val bytes = file.readBytes()
                // Progress is bytes sent divided by the file size, clamped to 0..1; for example,
                // 512 of 2048 bytes gives 0.25, and the listener's total argument is not used.
                val listener = ProgressListener { sent, _ ->
                    avatarUploadProgress = (sent.toDouble() / bytes.size).toFloat().coerceIn(0f, 1f)
                }
                val resp = api.userModule.uploadAvatar(file.name, Buffer().apply { write(bytes) }, listener)
                if (resp.ok) {
                    uid?.let { refreshProfile(it) }
                    // Like the name update, this reads the profile that refreshProfile has just
                    // stored.
                    global.updateUserInfo(avatarUrl = profile?.avatarUrl)
                } else global.alert(resp.errData<CommonError>().msg)
            } catch (e: Throwable) {
                Logger.e(TAG, "Failed to upload avatar", e)
                global.alert(e.message)
            } finally {
                avatarUploading = false
            }
        }
    }

    /** Leaves the space, which is the signed-in user's own. */
    fun logout() {
        global.logout()
        global.nav.back()
    }

    fun playAll() {
        // Queues every loaded song in list order; with no songs loaded, the list passed is empty.
        global.player.playAll(songs.map {
            GlobalStore.MusicQueueItem(
                id = it.id,
                displayId = it.displayId,
                name = it.title,
                authorName = it.uploaderName,
                length = it.durationSeconds.seconds,
                image = it.coverUrl,
                source = null,
            )
        })
    }

    companion object {
        private const val TAG = "UserSpaceViewModel"
    }
}
