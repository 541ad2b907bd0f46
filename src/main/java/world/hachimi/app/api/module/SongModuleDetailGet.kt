/*
 * Fetches a song's public detail with an HTTP GET, refreshing the token first when auth is true.
 * Non-null fields of the request object become query parameters, and any status other than 200
 * throws instead of returning an error value.
 */
package world.hachimi.app.api.module

import android.util.Log

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

/**
 * GET request for a song's detail. The query's non-null fields become URL parameters;
 * any non-OK status throws, after notifying the auth listener on 401.
 */
suspend fun ApiClient.getSongDetail(
    auth: Boolean,
    path: String,
    query: SongModule.DetailReq
): WebResp<SongModule.PublicSongDetail, CommonError> {
    if (auth) refreshToken()
    val url = buildUrl(path)
    // One id is shared by the log line, the request and any error message.
    val requestId = generateRequestId()
    Log.d("ApiClient", "GET(requestId=$requestId) $path")
    val response: HttpResponse = httpClient.get {
        url(url)
        applyAuth()
        applyRequestId(requestId)
        json.encodeToJsonElement(SongModule.DetailReq.serializer(), query)
            .jsonObject
            .forEach { (key, value) ->
                if (value !is JsonNull) {
                    // Only JSON primitives are accepted here: a nested object or array makes
                    // jsonPrimitive throw, while a number 42 is sent as "42".
                    parameter(key, value.jsonPrimitive.content)
                }
            }
    }
    if (response.status != HttpStatusCode.OK) {
        if (response.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, response))
        }
        // error throws IllegalStateException, and only the first 100 characters of the body are
        // included.
        error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
    }
    // The body is deserialized only for a 200 response.
    return response.body()
}
