/*
 * Sends a JSON POST through the ApiClient and decodes the reply as a WebResp with no data payload.
 * It refreshes the token first when auth is set, and tags the request with a generated id that
 * appears in logs and errors. A 200 reply is decoded, a 401 is reported to the auth listener, and
 * every non-200 status ends in a thrown error.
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

internal suspend inline fun ApiClient.postWebResp(
    auth: Boolean,
    path: String,
    body: Any
): WebResp<Unit, CommonError> {
    // Ensure token, block until token refresh finish
    if (auth) refreshToken()
    // Build url
    val url = buildUrl(path)
    // Construct request id
    val requestId = generateRequestId()
    // Perform request
    Logger.d("ApiClient") { "POST(requestId=$requestId) to $path" }
    val response = httpClient.post {
        method = HttpMethod.Post
        url(url)
        applyAuth()
        applyRequestId(requestId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }.body<HttpResponse>()
    // Only exactly 200 is decoded, so other 2xx statuses fall through to the error below.
    if (response.status == HttpStatusCode.OK) {
        return response.body<WebResp<Unit, CommonError>>()
    }
    // Handle 401
    if (response.status == HttpStatusCode.Unauthorized) {
        // The listener is notified, but the function still throws afterwards.
        authListener.onAuthenticationError(
            AuthError.UnauthorizedDuringRequest(
                requestId,
                path,
                response
            )
        )
    }
    val bodyString = response.bodyAsText()
    // error throws IllegalStateException and includes at most the first 100 characters of the
    // body.
    error("Error response for request[$requestId]: ${response.status} ${bodyString.take(100)}")
}
