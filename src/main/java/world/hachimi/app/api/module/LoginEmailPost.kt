/*
 * Sends a JSON POST through the shared ApiClient and decodes the reply as a login response. The
 * token may be refreshed first. A generated request id tags both the log line and the request. A
 * 401 is reported to the auth listener, a 200 returns the parsed body, and any other status, a 401
 * included, throws.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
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

internal suspend fun AuthModule.loginEmailPost(
    client: ApiClient,
    auth: Boolean,
    path: String,
    body: Any?,
): WebResp<AuthModule.LoginResp, CommonError> = with(client) {
    // Authenticated requests make sure the token is fresh before sending
    if (auth) {
        // Runs before the request is built, so applyAuth sees the auth state left by the refresh.
        refreshToken()
    }
    val url = buildUrl(path)
    // The same id goes into the log and onto the request, which links server errors to log lines.
    val requestId = generateRequestId()

    fun log(message: String) {
        Logger.d("ApiClient", message)
    }

    log("POST(requestId=$requestId) to $path")

    val statement = httpClient.prepareRequest {
        method = HttpMethod.Post
        url(url)
        applyAuth(this)
        applyRequestId(this, requestId)
        contentType(ContentType.Application.Json)
        setBody(body)
        method = HttpMethod.Post
    }

    val response = statement.execute().body<HttpResponse>()

    when {
        // This branch does not return, so after notifying the listener control falls through to
        // the throw below.
        response.status == HttpStatusCode.Unauthorized -> {
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(requestId, path, response)
            )
        }

        response.status == HttpStatusCode.OK -> {
            return@with response.body<WebResp<AuthModule.LoginResp, CommonError>>()
        }
    }
    val errorMsg =
        "Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}"
    // error() throws IllegalStateException, so callers see failures as exceptions, not as a
    // WebResp.
    error(errorMsg)
}
