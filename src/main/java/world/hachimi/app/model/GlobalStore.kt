/*
 * Holds the state that all screens share: the navigator, the signed-in user and their tokens, the
 * dark-mode setting, the alert queue and the player service, backed by MyDataStore. initialize
 * must run first: it hooks ApiClient's token-change and auth-error callbacks, restores the saved
 * user and setting, and then restores the player. Changes to the user or settings update Compose
 * state at once and are written to the store later on the app-long scope. Token writes take the
 * saving lock.
 */
package world.hachimi.app.model

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.AuthenticationListener
import world.hachimi.app.logging.Logger
import world.hachimi.app.nav.Navigator
import world.hachimi.app.nav.Route
import world.hachimi.app.player.Player
import world.hachimi.app.storage.MyDataStore
import world.hachimi.app.storage.PreferencesKeys
import world.hachimi.app.storage.SongCache

/**
 * App-wide state: navigation, the signed-in user, settings, alerts and the player.
 */
class GlobalStore(
    private val dataStore: MyDataStore,
    private val api: ApiClient,
    player: Player,
    songCache: SongCache,
) {
    /** Lives as long as the app; work that must outlive a screen runs here. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Starts on the home route.
     */
    val nav = Navigator(Route.Root.Home)
    /** Saves of the tokens in turn: a pair renewed while the login's pair is still being saved lands last. */
    private val saving = Mutex()
    /**
     * Built during construction with this store and the shared scope; its saved state is restored
     * only at the end of initialize.
     */
    val player = PlayerService(this, api, dataStore, player, songCache, scope)

    /**
     * Set together with userInfo in initialize, setLoginUser and logout, so it is true exactly
     * when userInfo is non-null.
     */
    var isLoggedIn by mutableStateOf(false)
        private set
    var userInfo by mutableStateOf<UserInfo?>(null)
        private set
    /** Alerts wait here in turn, so a later one doesn't hide an earlier one; App shows them as snackbars. */
    val snackbarHostState = SnackbarHostState()
    var playerExpanded by mutableStateOf(false)
        private set
    /** null follows the system. */
    var darkMode by mutableStateOf<Boolean?>(null)
        private set

    // What the root's profile, library and setting screens show.
    val profile: UserInfo? get() = userInfo
    val library: List<Route.Root> = listOf(
        Route.Root.MyPlaylist.List, Route.Root.RecentPlay, Route.Root.Queue, Route.Root.CreationCenter.MyArtwork
    )
    val settings: Boolean? get() = darkMode

    data class UserInfo(val uid: Long, val name: String, val avatarUrl: String?)

    @Serializable
    data class MusicQueueItem(
        val id: Long,
        val displayId: String,
        val name: String,
        val authorName: String,
        val length: Duration,
        val image: String?,
        val source: String?,
    )

    fun initialize() {
        api.authListener = object : AuthenticationListener {
            // Only the tokens are written here; the user fields saved at login stay.
            override suspend fun onTokenChange(accessToken: String, refreshToken: String) = saving.withLock {
                dataStore.set(PreferencesKeys.AUTH_ACCESS_TOKEN, accessToken)
                dataStore.set(PreferencesKeys.AUTH_REFRESH_TOKEN, refreshToken)
            }

            // Signs out first, then queues an alert, so the screen already shows the signed-out
            // state when the alert appears.
            override suspend fun onAuthenticationError(err: AuthError) {
                Logger.w(TAG, "Authentication error: $err")
                logout()
                alert("登录已失效，请重新登录")
            }
        }
        /**
         * Restores in the background. If any of the four keys is missing, for example tokens saved
         * but no name, the user stays signed out.
         */
        scope.launch {
            try {
                val uid = dataStore.get(PreferencesKeys.USER_UID)
                val name = dataStore.get(PreferencesKeys.USER_NAME)
                val access = dataStore.get(PreferencesKeys.AUTH_ACCESS_TOKEN)
                val refresh = dataStore.get(PreferencesKeys.AUTH_REFRESH_TOKEN)
                if (uid != null && name != null && access != null && refresh != null) {
                    api.setToken(access, refresh)
                    // The avatar may be absent, and then userInfo holds null for it.
                    userInfo = UserInfo(uid, name, dataStore.get(PreferencesKeys.USER_AVATAR))
                    isLoggedIn = true
                }
                darkMode = dataStore.get(PreferencesKeys.SETTINGS_DARK_MODE)
            } catch (e: Throwable) {
                // A failed read is only logged; the player below is restored all the same.
                Logger.e(TAG, "Failed to restore saved state", e)
            }
            player.restore()
        }
    }

    /**
     * The tokens and state change at once. The saves follow on the app scope under the lock, so
     * they finish even if the calling screen is gone.
     */
    fun setLoginUser(uid: Long, name: String, avatarUrl: String?, accessToken: String, refreshToken: String) {
        api.setToken(accessToken, refreshToken)
        userInfo = UserInfo(uid, name, avatarUrl)
        isLoggedIn = true
        scope.launch {
            saving.withLock {
                dataStore.set(PreferencesKeys.USER_UID, uid)
                dataStore.set(PreferencesKeys.USER_NAME, name)
                // A null avatar deletes any stored one, so a previous user's avatar is not
                // restored on the next start.
                if (avatarUrl != null) dataStore.set(PreferencesKeys.USER_AVATAR, avatarUrl)
                else dataStore.delete(PreferencesKeys.USER_AVATAR)
                dataStore.set(PreferencesKeys.AUTH_ACCESS_TOKEN, accessToken)
                dataStore.set(PreferencesKeys.AUTH_REFRESH_TOKEN, refreshToken)
            }
        }
    }

    /**
     * Null arguments keep the current value, so nothing can be cleared here, and the call does
     * nothing when signed out. For example, updateUserInfo(name = "x") keeps the avatar and saves
     * only the name.
     */
    fun updateUserInfo(name: String? = null, avatarUrl: String? = null) {
        val info = userInfo ?: return
        userInfo = info.copy(name = name ?: info.name, avatarUrl = avatarUrl ?: info.avatarUrl)
        scope.launch {
            name?.let { dataStore.set(PreferencesKeys.USER_NAME, it) }
            avatarUrl?.let { dataStore.set(PreferencesKeys.USER_AVATAR, it) }
        }
    }

    /**
     * Clears the tokens and state at once; the stored keys are deleted afterwards on the app
     * scope.
     */
    fun logout() {
        api.setToken(null, null)
        userInfo = null
        isLoggedIn = false
        scope.launch {
            listOf(
                PreferencesKeys.USER_NAME, PreferencesKeys.USER_AVATAR,
                PreferencesKeys.AUTH_ACCESS_TOKEN, PreferencesKeys.AUTH_REFRESH_TOKEN,
            ).forEach { dataStore.delete(it) }
            dataStore.delete(PreferencesKeys.USER_UID)
        }
    }

    fun alert(message: String?) {
        // A null message, such as that of an exception without one, falls back to a fixed text.
        scope.launch { snackbarHostState.showSnackbar(message ?: "未知错误") }
    }

    fun expandPlayer() {
        playerExpanded = true
    }

    fun shrinkPlayer() {
        playerExpanded = false
    }

    /**
     * null deletes the stored key, so the next initialize reads null and follows the system again.
     */
    fun updateDarkMode(enabled: Boolean?) {
        darkMode = enabled
        scope.launch {
            if (enabled == null) dataStore.delete(PreferencesKeys.SETTINGS_DARK_MODE)
            else dataStore.set(PreferencesKeys.SETTINGS_DARK_MODE, enabled)
        }
    }

    companion object {
        private const val TAG = "GlobalStore"
    }
}
