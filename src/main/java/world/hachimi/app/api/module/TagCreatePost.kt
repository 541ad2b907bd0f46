/*
 * Adds one tag-creation call to ApiClient that optionally refreshes the token, sends the JSON body
 * under a freshly generated request id, and decodes the wrapped reply.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.logging.Logger

/**
 * POST [body] as JSON to [path] and decode a [WebResp] of [SongModule.TagCreateResp].
 * Any status other than 200 fails; a 401 is reported to the auth listener first.
 */
internal suspend fun ApiClient.postTagCreate(
    path: String,
    body: Any?,
    auth: Boolean,
): WebResp<SongModule.TagCreateResp, CommonError> {
    // The token is refreshed only when auth is true, yet applyAuth below runs for every call.
    if (auth) refreshToken()
    val url = buildUrl(path)
    // This one id appears in the log line, in the request via applyRequestId, and in any error
    // message, so a single failure can be traced across all three.
    val requestId = generateRequestId()
    Logger.d("ApiClient", "POST(requestId=$requestId) to $path")
    val response = httpClient.post {
        method = HttpMethod.Post
        url(url)
        applyAuth()
        applyRequestId(requestId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }.body<HttpResponse>()
    if (response.status != HttpStatusCode.OK) {
        if (response.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(requestId, path, response)
            )
        }
        // Error throws IllegalStateException, so callers never receive a WebResp for non-200
        // replies; the message keeps only the first 100 characters of the body.
        error("Error response for request[$requestId]: ${response.status} " +
                response.bodyAsText().take(100))
    }
    // Only a 200 reply reaches this decode.
    return response.body<WebResp<SongModule.TagCreateResp, CommonError>>()
}
