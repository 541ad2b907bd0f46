/*
 * Sends a GET request to the API and decodes a 200 response into a song-list WebResp. Each call
 * gets a request id that appears in the log line and the error message. Any other status throws,
 * and a 401 also notifies the auth listener first.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.logging.Logger

internal suspend fun ApiClient.getWebResp(
    auth: Boolean,
    path: String,
): WebResp<SongModule.SongListResp, CommonError> {
    if (auth) refreshToken()

    val url = buildUrl(path)
    val requestId = generateRequestId()
    Logger.d("ApiClient", "GET(requestId=$requestId) to $path")

    val response = httpClient.get {
        url(url)
        // applyAuth runs whether or not auth is true.
        applyAuth(this)
        applyRequestId(this, requestId)
    }

    if (response.status != HttpStatusCode.OK) {
        if (response.status == HttpStatusCode.Unauthorized) {
            // The listener only observes the 401; the exception below is still thrown.
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(
                    requestId,
                    path,
                    response,
                )
            )
        }

        throw IllegalStateException(
            "Error response for request[$requestId]: ${response.status} ${
                response.bodyAsText().take(100)
            }"
        )
    }

    // Other 2xx statuses, such as 204, throw above instead of reaching here.
    return response.body()
}
