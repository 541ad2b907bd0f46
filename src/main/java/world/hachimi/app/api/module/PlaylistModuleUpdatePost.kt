/*
 * Sends a JSON POST for a playlist update and returns the decoded WebResp only on status 200;
 * every other status ends in an IllegalStateException, with a 401 first reported to the auth
 * listener.
 */
package world.hachimi.app.api.module

import android.util.Log

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

suspend fun ApiClient.postPlaylistUpdate(
    auth: Boolean,
    path: String,
    body: Any
): WebResp<Unit, CommonError> {
    // The token refresh runs only for authenticated calls, and it happens before the request is
    // built.
    if (auth) {
        refreshToken()
    }
    val url = buildUrl(path)
    val requestId = generateRequestId()
    Log.d("ApiClient", "POST(requestId=$requestId) to $path")

    val response = httpClient.post(url) {
        applyAuth(this)
        applyRequestId(this, requestId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    when (response.status) {
        // Only exactly 200 succeeds, so a 201 or 204 falls through to the exception.
        HttpStatusCode.OK -> return response.body()
        HttpStatusCode.Unauthorized -> {
            // The listener is notified, then the request still fails with the error below
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(
                    requestId,
                    path,
                    response
                )
            )
        }
    }
    // The message keeps at most 100 body characters, so a 500-character error page shows only its
    // first 100.
    throw IllegalStateException("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
}
