/*
 * Typed suspend interface for reading, writing and removing stored preference values.
 */
package world.hachimi.app.storage

interface MyDataStore {
    suspend fun <T> get(key: PreferenceKey<T>): T?
    suspend fun <T> set(key: PreferenceKey<T>, value: T)
    suspend fun <T> delete(key: PreferenceKey<T>)
}
