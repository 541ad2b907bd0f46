/*
 * Fetches the recent-songs module: refreshes the token when asked, sends a GET tagged with a fresh
 * request ID, then decodes the wrapped response or reports a 401 to the auth listener before
 * throwing.
 */
package world.hachimi.app.api.module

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
import world.hachimi.app.logging.Logger

// Sends a GET request to [path] and decodes the body; any status other than OK throws.
suspend fun recentV2Get(auth: Boolean, client: ApiClient, path: String): WebResp<SongModule.RecentResp, CommonError> {
    // Runs before the request is built, so applyAuth sees any token it refreshed.
    if (auth) client.refreshToken()
    val url = client.buildUrl(path)

    // The same rid appears in the log, the request, the auth error and the thrown message.
    val rid = client.generateRequestId()
    Logger.d("ApiClient", "GET(requestId=$rid) to $path")
    val response = client.httpClient
        .get {
            url(url)
            client.applyAuth(this)
            client.applyRequestId(this, rid)
        }
        .body<HttpResponse>()

    return if (response.status == HttpStatusCode.OK) {
        response.body<WebResp<SongModule.RecentResp, CommonError>>()
    } else {
        // A 401 notifies the listener but still falls through to the throw below.
        if (response.status == HttpStatusCode.Unauthorized) {
            client.authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(rid, path, response)
            )
        }
        val text = response.bodyAsText()
        val status = response.status
        // A 250-character error body keeps only its first 100 characters in the message.
        val shortText = if (text.length > 100) text.take(100) else text
        error("Error response for request[$rid]: $status $shortText")
    }
}
