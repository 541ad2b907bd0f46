/*
 * Sends a JSON POST through the ApiClient's HTTP client and decodes a 200 reply into WebResp<Unit,
 * CommonError>. Any other status throws, after notifying the auth listener if it is 401.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.preparePost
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
import world.hachimi.app.logging.Logger

internal suspend inline fun ApiClient.postPlayHistoryDelete(
    auth: Boolean,
    path: String,
    body: Any,
): WebResp<Unit, CommonError> {
    // The token refresh runs only when auth is true and before the request is built; applyAuth
    // below is called either way.
    if (auth) {
        refreshToken()
    }
    val url = buildUrl(path)
    val requestId = generateRequestId()
    Logger.d("ApiClient", "POST(requestId=$requestId) to $path")
    val httpStatement =
        httpClient.preparePost(url) {
            applyAuth()
            applyRequestId(requestId)
            contentType(ContentType.Application.Json)
            setBody(body)
            method = HttpMethod.Post
        }

    val response = httpStatement.execute().body<HttpResponse>()
    // Only exactly 200 counts as success; another 2xx code such as 204 takes the error branch.
    if (response.status == HttpStatusCode.OK) {
        return response.body<WebResp<Unit, CommonError>>()
    } else {
        // A 401 still reaches the throw below, so the caller gets an exception as well as the
        // listener event.
        if (response.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(
                AuthError
                    .UnauthorizedDuringRequest(requestId, path, response),
            )
        }
        val errorText = response.bodyAsText()
        // error throws IllegalStateException, with the body cut to its first 100 characters.
        error("Error response for request[$requestId]: ${response.status} ${errorText.take(100)}")
    }
}
