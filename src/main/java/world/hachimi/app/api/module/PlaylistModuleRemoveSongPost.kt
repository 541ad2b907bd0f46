/*
 * Performs an authenticated-or-anonymous JSON POST for an `ApiClient` and turns the HTTP status
 * into either a decoded `WebResp<Unit, CommonError>` or a thrown error. The token refresh, the
 * request id and the auth listener are shared client state that this call uses in that order.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

import io.ktor.utils.io.InternalAPI
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.logging.Logger

/**
 * Sends [body] as JSON to [path] with a POST, refreshing the token first when [auth] is set.
 */
@OptIn(InternalAPI::class)
internal suspend fun ApiClient.postRemoveSong(path: String, body: Any?, auth: Boolean): WebResp<Unit, CommonError> {
    // Refresh is awaited before the request is built, so `applyAuth` reads the token it leaves.
    if (auth) refreshToken()
    val url = buildUrl(path)
    // One id ties together the log line, the request header and any error message.
    val requestId = generateRequestId()
    Logger.d("ApiClient", "POST(requestId=$requestId) to $path")
    val response = httpClient.preparePost(url) {
        applyAuth()
        applyRequestId(requestId)
        contentType(ContentType.Application.Json)
        when (body) {
            // A null body is sent as `NullBody` typed as `Any`, not serialized; `OutgoingContent`
            // passes through unchanged.
            null -> {
                setBody(NullBody)
                bodyType = typeInfo<Any>()
            }
            is OutgoingContent -> setBody(body)
            else -> setBody<Any>(body)
        }
    }.execute()

    // Only status 200 is decoded; every other status, including other 2xx codes, throws
    // `IllegalStateException` with at most 100 body characters.
    return when {
        response.status == HttpStatusCode.OK -> response.body<WebResp<Unit, CommonError>>()
        response.status == HttpStatusCode.Unauthorized -> {
            // The listener is told first, then the caller still gets the exception.
            authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, response))
            error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
        }
        else -> error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
    }
}
