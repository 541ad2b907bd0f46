/*
 * Sends a JSON POST through the client's shared HTTP client, optionally refreshing the token
 * first, and returns the decoded envelope only on a 200 status.
 */
package world.hachimi.app.api

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import world.hachimi.app.logging.Logger

internal suspend fun ApiClient.postJson(
    auth: Boolean,
    path: String,
    body: Any?
): WebResp<Unit, CommonError> = with(this) {
    if (auth) {
        refreshToken()
    }
    val url = buildUrl(path)
    // The same id is logged, attached to the request, and put into any auth error and exception
    // message.
    val requestId = generateRequestId()
    Logger.d("ApiClient", "POST(requestId=$requestId) to $path")
    val response = httpClient.post {
        url(url)
        applyAuth(this)
        applyRequestId(this, requestId)
        contentType(ContentType.Application.Json)
        // Only the type argument differs per case: null as Any?, ready-made OutgoingContent as
        // itself, anything else as Any.
        when (body) {
            null -> setBody<Any?>(body)
            is OutgoingContent -> setBody(body)
            else -> setBody<Any>(body)
        }
        method = HttpMethod.Post
    }
    if (response.status == HttpStatusCode.OK) {
        return@with response.body<WebResp<Unit, CommonError>>()
    }
    // After notifying the listener, control still falls through to error(), so a 401 also throws.
    if (response.status == HttpStatusCode.Unauthorized) {
        authListener.onAuthenticationError(
            AuthError.UnauthorizedDuringRequest(requestId, path, response)
        )
    }
    // Only the first 100 characters of the body go into the message.
    error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
}
