package world.hachimi.app.storage

/**
 * Each name matches the string of its underlying key; changing one string orphans values already
 * stored.
 */
object PreferencesKeys {
    /**
     * The uid is stored as a long; reading it with a key of another type under the same name would
     * fail.
     */
    val USER_UID = PreferenceKey("user_uid", androidx.datastore.preferences.core.longKey("user_uid"))
    val USER_NAME = PreferenceKey(
        "user_name", androidx.datastore.preferences.core.stringKey("user_name")
    )
    val USER_AVATAR = PreferenceKey(
        "user_avatar", androidx.datastore.preferences.core.stringKey("user_avatar")
    )
    /**
     * Both tokens are kept as plain strings in the same preferences file as the settings.
     */
    val AUTH_ACCESS_TOKEN = PreferenceKey(
        "auth_access_token", androidx.datastore.preferences.core.stringKey("auth_access_token")
    )
    val AUTH_REFRESH_TOKEN = PreferenceKey(
        "auth_refresh_token", androidx.datastore.preferences.core.stringKey("auth_refresh_token")
    )
    val SETTINGS_DARK_MODE = PreferenceKey(
        "settings_dark_mode", androidx.datastore.preferences.core.booleanKey("settings_dark_mode")
    )
    val PLAYER_VOLUME = PreferenceKey(
        "player_volume", androidx.datastore.preferences.core.floatKey("player_volume")
    )
    /**
     * The queue is a single string value, so the whole queue is rewritten on every save.
     */
    val PLAYER_MUSIC_QUEUE = PreferenceKey(
        "player_music_queue", androidx.datastore.preferences.core.stringKey("player_music_queue")
    )

}
