/*
 * Sends a JSON POST for a review approval, decoding a 200 reply into a WebResp with no data; any
 * other status throws, and a 401 first alerts the auth listener.
 */
package world.hachimi.app.api.module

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
import world.hachimi.app.logging.Logger

internal suspend fun ApiClient.postReviewApprove(
    auth: Boolean,
    path: String,
    body: Any?
): WebResp<Unit, CommonError> {
    // The refresh runs only when auth is true, but applyAuth below runs either way.
    if (auth) {
        refreshToken()
    }

    val fullUrl = buildUrl(path)
    // One id tags the log line, request, auth error and thrown message, so they can be matched.
    val requestId = generateRequestId()

    Logger.d("ApiClient", "POST(requestId=$requestId) to $path")
    return httpClient.post(fullUrl) {
        applyAuth(this)
        applyRequestId(this, requestId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }.let { resp ->
        when (resp.status) {
            HttpStatusCode.OK -> return@let resp.body<WebResp<Unit, CommonError>>()
            // No return here: after notifying, control falls through to the error.
            HttpStatusCode.Unauthorized -> {
                authListener.onAuthenticationError(
                    AuthError.UnauthorizedDuringRequest(requestId, path, resp)
                )
            }

            else -> {}
        }

        // Any non-OK status ends in an error carrying the start of the response body
        val rawBody = resp.bodyAsText()
        // Only the first 100 characters of the body go into the message.
        error("Error response for request[$requestId]: ${resp.status} ${rawBody.take(100)}")
    }
}
