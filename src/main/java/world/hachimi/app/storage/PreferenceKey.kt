/*
 * Pairs a display name with the typed DataStore key it wraps.
 */
package world.hachimi.app.storage

import androidx.datastore.preferences.core.Preferences

class PreferenceKey<T>(
    val name: String, val key: Preferences.Key<T>
)
