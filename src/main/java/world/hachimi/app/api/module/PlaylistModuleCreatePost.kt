/*
 * Sends a JSON POST through the shared ApiClient and decodes a 200 response into WebResp,
 * reporting 401 responses to the auth listener and throwing on every non-200 status.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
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
 * T is reified so that body() can decode the response into WebResp<T, CommonError> at runtime.
 */
internal suspend inline fun <reified T> postCreatePlaylist(
    auth: Boolean,
    client: ApiClient,
    href: String,
    body: Any?,
): WebResp<T, CommonError> {
    // The token refresh runs before the request is built, so applyAuth sees its result.
    if (auth) client.refreshToken()
    val url = client.buildUrl(href)

    // The same id is used in the log line, the request header and any authentication error, so all
    // three can be matched.
    val requestId = client.generateRequestId()
    Logger.d("ApiClient", "POST(requestId=$requestId) to $href")
    val response = client.httpClient.post {
        url(url)
        client.applyAuth(this)
        client.applyRequestId(this, requestId)
        contentType(ContentType.Application.Json)
        setBody(body)
        method = HttpMethod.Post
    }

    // Only exactly 200 counts as success; any other 2xx status falls through to the exception.
    if (response.status == HttpStatusCode.OK) {
        return response.body()
    } else if (response.status == HttpStatusCode.Unauthorized) {
        // The listener is told first, and execution then continues into the error below.
        client.authListener.onAuthenticationError(
            AuthError.UnauthorizedDuringRequest(
                requestId = requestId,
                endpoint = href,
                response = response
            )
        )
    }

    // Any non-OK response, including after an authentication error, ends in an exception
    val errMsg = "Error response for request[$requestId]: " +
        "${response.status} ${response.bodyAsText().take(100)}"

    // error throws IllegalStateException carrying the status and at most 100 characters of the
    // body.
    error(errMsg)
}
