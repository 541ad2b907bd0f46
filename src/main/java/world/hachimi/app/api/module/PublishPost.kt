/*
 * Sends a JSON POST through ApiClient and decodes the reply as a publish response. When asked, it
 * refreshes the token first, then tags the request with a generated id that appears in the log and
 * in errors. A 401 is reported to the auth listener, and any status other than OK throws instead
 * of returning a WebResp error.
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
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.util.reflect.typeInfo

import io.ktor.utils.io.InternalAPI
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.logging.Logger

@OptIn(InternalAPI::class)
internal suspend fun ApiClient.publishPost(
    requireAuth: Boolean,
    endpoint: String,
    body: Any?
): WebResp<SongModule.PublishResp, CommonError> {

    // Refresh token if needed
    if (requireAuth) {
        // Runs before applyAuth below, so the request is built only after any refresh has
        // finished.
        refreshToken()
    }

    // Build URL
    val url = buildUrl(endpoint)

    // Generate request ID
    val requestId = generateRequestId()

    // Log request
    Logger.d("ApiClient", "POST(requestId=$requestId) to $endpoint")

    // Build request using POST method
    val response = httpClient.post {
        method = HttpMethod.Post
        url(url)
        applyAuth()
        applyRequestId(requestId)

        contentType(ContentType.Application.Json)
        if (body == null) {
            // A missing body is sent as NullBody but still typed as Any
            this.body = NullBody
            bodyType = typeInfo<Any>()
        } else if (body is OutgoingContent) {
            setBody(body)
        } else {
            setBody(body)
        }
    }

    // Check status
    if (response.status != HttpStatusCode.OK) {
        // The listener is notified, but execution still falls through to the throw below, so
        // callers get an exception here too.
        if (response.status == HttpStatusCode.Unauthorized) {
            val authError = AuthError.UnauthorizedDuringRequest(
                requestId,
                endpoint,
                response
            )
            authListener.onAuthenticationError(authError)
        }

        val errorBody = response.bodyAsText()
        // error throws IllegalStateException, and the message keeps only the first 100 characters
        // of the response body.
        error("Error response for request[$requestId]: ${response.status} ${errorBody.take(100)}")
    }

    // Parse response
    return response.body<WebResp<SongModule.PublishResp, CommonError>>()
}
