/*
 * Fetches a hot-song list with a GET on ApiClient, decoding an OK body as a typed WebResp and
 * otherwise reporting 401s to the auth listener and throwing.
 */
package world.hachimi.app.api.module

import android.util.Log

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

internal suspend fun ApiClient.fetchHotSongs(auth: Boolean, path: String): WebResp<SongModule.SongListResp, CommonError> {
    // The token refresh runs before the request is built, and only when auth is true.
    if (auth) refreshToken()
    val url = buildUrl(path)
    // The same id goes to the log, to applyRequestId and to any error message.
    val requestId = generateRequestId()
    Log.d("ApiClient", "GET(requestId=$requestId) to $path")
    val response = httpClient.get {
        url(url)
        applyAuth(this@get)
        applyRequestId(this@get, requestId)
    }.body<HttpResponse>()
    if (response.status == HttpStatusCode.OK) {
        return response.body<WebResp<SongModule.SongListResp, CommonError>>()
    }
    // A 401 notifies the listener but still falls through to the throw below.
    if (response.status == HttpStatusCode.Unauthorized) {
        authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, response))
    }
    val errorBody = response.bodyAsText()
    // Throws IllegalStateException with at most the first 100 characters of the body.
    error(
        "Error response for request[$requestId]: ${response.status} ${errorBody.take(100)}"
    )
}
