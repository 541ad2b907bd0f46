/*
 * Backs the typed key interface with a Preferences DataStore, unwrapping each PreferenceKey to its
 * raw key and delegating to overloads that either read once or edit transactionally.
 */
package world.hachimi.app.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class MyDataStoreImpl(private val dataStore: DataStore<Preferences>) : MyDataStore {
    override suspend fun <T> get(key: PreferenceKey<T>): T? = get(key.key)

    override suspend fun <T> set(key: PreferenceKey<T>, value: T) {
        set(key.key, value)
    }

    override suspend fun <T> delete(key: PreferenceKey<T>) {
        delete(key.key)
    }

    /**
     * Returns null when the key is absent; first() takes only the current snapshot and does not
     * observe later changes.
     */
    suspend fun <T> get(key: Preferences.Key<T>): T? =
        dataStore.data.map { preferences ->
            preferences[key]
        }.first()

    suspend fun <T> set(key: Preferences.Key<T>, value: T) {
        dataStore.edit {
            it[key] = value
        }
    }

    suspend fun <T> delete(key: Preferences.Key<T>) {
        dataStore.edit {
            it.remove(key)
        }
    }
}
