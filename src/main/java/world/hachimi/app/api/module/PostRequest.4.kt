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

/**
 * Sends body as JSON and decodes a 200 reply into WebResp. Any other status throws
 * IllegalStateException after the request is logged, so callers only ever see successful
 * envelopes.
 */
internal suspend inline fun ApiClient.postRequest(
    auth: Boolean,
    path: String,
    body: Any
): WebResp<Unit, CommonError> {
    // Refresh happens before applyAuth runs, so the header carries the refreshed token.
    if (auth) refreshToken()
    val url = buildUrl(path)
    // The same id goes into the log line, the request header and any error, so the three can be
    // matched up.
    val requestId = generateRequestId()
    Logger.d("ApiClient", "POST(requestId=$requestId) to $path")

    val response = httpClient.post(url) {
        applyAuth()
        applyRequestId(requestId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    return when (response.status) {
        HttpStatusCode.OK -> response.body()
        HttpStatusCode.Unauthorized -> {
            // Notify the listener, then fail like any other non-OK response.
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(requestId, path, response)
            )
            // The error text keeps only the first 100 characters of the response body.
            throw IllegalStateException(
                "Error response for request[$requestId]: ${response.status} " +
                        response.bodyAsText().take(100)
            )
        }

        else -> {
            throw IllegalStateException(
                "Error response for request[$requestId]: ${response.status} " +
                        response.bodyAsText().take(100)
            )
        }
    }
}
