/*
 * Declares the app's stored settings as typed keys, each with a name matching its underlying
 * DataStore key name, so reads and writes stay type-checked.
 */
package world.hachimi.app.storage

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object PreferencesKeys {
    /**
     * Stored as a Long, so get returns Long? and null when no user is saved.
     */
    val USER_UID = PreferenceKey("user_uid", longPreferencesKey("user_uid"))
    val USER_NAME = PreferenceKey(
        "user_name", stringPreferencesKey("user_name")
    )
    val USER_AVATAR = PreferenceKey(
        "user_avatar", stringPreferencesKey("user_avatar")
    )
    val AUTH_ACCESS_TOKEN = PreferenceKey(
        "auth_access_token", stringPreferencesKey("auth_access_token")
    )
    val AUTH_REFRESH_TOKEN = PreferenceKey(
        "auth_refresh_token", stringPreferencesKey("auth_refresh_token")
    )
    val SETTINGS_DARK_MODE = PreferenceKey(
        "settings_dark_mode", booleanPreferencesKey("settings_dark_mode")
    )
    val PLAYER_VOLUME = PreferenceKey(
        "player_volume", floatPreferencesKey("player_volume")
    )
    /**
     * Held as one string, so the queue must be encoded to text before saving.
     */
    val PLAYER_MUSIC_QUEUE = PreferenceKey(
        "player_music_queue", stringPreferencesKey("player_music_queue")
    )

}
