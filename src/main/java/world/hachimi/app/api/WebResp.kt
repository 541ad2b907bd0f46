/*
 * Holds a response whose ok flag tells whether the raw JSON data holds a success value (T) or an
 * error (E), decoded on request by one shared snake_case Json.
 */
package world.hachimi.app.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.decodeFromJsonElement

@Serializable
data class WebResp<T, E>(
    val ok: Boolean,
    val data: JsonElement
) {
    /**
     * ok is not checked here, so the caller picks the branch.
     */
    inline fun <reified U: T> okData(): U {
        return json.decodeFromJsonElement<U>(data)
    }

    inline fun <reified D: E> errData(): E {
        return json.decodeFromJsonElement<D>(data)
    }

    companion object {
        val json = Json {
            ignoreUnknownKeys = true
            prettyPrint = false
            // A property userId is read from the key user_id.
            namingStrategy = JsonNamingStrategy.SnakeCase
        }
    }
}
