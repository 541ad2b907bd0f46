/*
 * Sends a POST through ApiClient's httpClient, optionally calling refreshToken first, and decodes
 * a 200 reply into WebResp or throws for any other status.
 */
package world.hachimi.app.api

import android.util.Log
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.coroutineScope

private suspend inline fun <reified T> ApiClient.postWith(
    auth: Boolean,
    path: String,
    crossinline block: HttpRequestBuilder.() -> Unit
): WebResp<T, CommonError> = coroutineScope {
    // This happens only when auth is true, and before the URL, request id and request are built.
    if (auth) refreshToken()
    val url = buildUrl(path)
    val requestId = generateRequestId()
    Log.d("ApiClient", "POST(requestId=$requestId) to $path")

    val httpResp = httpClient.post {
        url(url)
        applyAuth()
        applyRequestId(requestId)
        // The caller's block runs last, so what it sets is applied after url, applyAuth and
        // applyRequestId.
        block(this)
    }

    if (httpResp.status == HttpStatusCode.OK) {
        return@coroutineScope httpResp.body<WebResp<T, CommonError>>()
    } else if (httpResp.status == HttpStatusCode.Unauthorized) {
        // On 401 the listener gets the request id, path and response, then control still falls
        // through to the throw.
        authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, httpResp))
    }
    // Every non-200 status ends here, and the message keeps at most 100 characters of the body.
    throw IllegalStateException("Error response for request[$requestId]: ${httpResp.status} ${httpResp.bodyAsText().take(100)}")
}
