/*
 * Sends a JSON POST through the ApiClient's HTTP client and decodes a 200 reply as a WebResp
 * without a data payload; any other status throws, and a 401 is reported to the auth listener
 * first.
 */
package world.hachimi.app.api.module

import android.util.Log

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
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

internal suspend inline fun ApiClient.postResetPassword(
    auth: Boolean, path: String, body: Any
): WebResp<Unit, CommonError> {
    // Ensure token is valid if auth is true
    if (auth) refreshToken()
    val url = buildUrl(path)
    // One request id appears in the debug log, the request and any error message, so all three can
    // be matched.
    val requestId = generateRequestId()
    Log.d("ApiClient", "POST(requestId=$requestId) to $path")
    return httpClient.post(url) {
        // applyAuth runs even when auth is false; the flag only controls the token refresh above.
        applyAuth()
        applyRequestId(requestId)
        contentType(ContentType.Application.Json)
        setBody(body)
        method = HttpMethod.Post
    }.body<HttpResponse>().let {
        if (it.status == HttpStatusCode.OK) {
            return it.body<WebResp<Unit, CommonError>>()
        } else if (it.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(requestId, path, it)
            )
        }
        // Every non-200 status reaches this line, including 401, and only the first 100 body
        // characters go into the exception.
        error("Error response for request[$requestId]: ${it.status} ${it.bodyAsText().take(100)}")
    }
}
