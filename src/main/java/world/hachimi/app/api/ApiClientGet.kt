package world.hachimi.app.api

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

import world.hachimi.app.logging.Logger

internal suspend inline fun <reified T : Any> ApiClient.get(
    auth: Boolean, path: String
): WebResp<T, CommonError> {
    // Refresh runs before the request so applyAuth attaches the current token.
    if (auth) refreshToken()

    val url = buildUrl(path)
    val requestId = generateRequestId()
    Logger.d("ApiClient", "GET(requestId=$requestId) to $path")

    val resp: HttpResponse = httpClient.get(url) {
        applyAuth()
        applyRequestId(requestId)
    }.body()

    // Any status other than 200 throws IllegalStateException, so callers only get a parsed body
    // for 200. A 401 first notifies authListener, then still throws.
    check(resp.status == HttpStatusCode.OK) {
        if (resp.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(requestId, path, resp)
            )
        }
        "Error response for request[$requestId]: ${resp.status} ${
            resp.bodyAsText().take(100)
        }"
    }

    // The body is parsed only after the status check passes.
    return resp.body<WebResp<T, CommonError>>()
}
