/*
 * Fetches a playlist list with a GET request, optionally refreshing the token first, and decodes
 * the body into the response type. Any non-OK status throws, and a 401 also notifies the auth
 * listener first.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.logging.Logger

// 获取播放列表
internal suspend inline
fun ApiClient.getPlaylistList(
    auth: Boolean,
    path: String,
): WebResp<PlaylistModule.ListResp, CommonError> {
    // The refresh runs only when auth is true, but applyAuth runs regardless.
    if (auth) {
        refreshToken()
    }
    val url = buildUrl(path)
    val rid = generateRequestId()
    Logger.d("ApiClient") { "GET(requestId=${rid}) to ${path}" }
    val resp: HttpResponse = httpClient.prepareRequest {
        url(url)
        applyAuth()
        applyRequestId(rid)
        method = HttpMethod.Get
    }.execute().body<HttpResponse>()

    // Every status other than 200, including other 2xx codes, counts as failure.
    if (resp.status != HttpStatusCode.OK) {
        if (resp.status == HttpStatusCode.Unauthorized) {
            authListener
                .onAuthenticationError(AuthError.UnauthorizedDuringRequest(rid, path, resp))
        }
        // This throws IllegalStateException, with at most 100 body characters in the message.
        error(
            "Error response for request[${rid}]: ${resp.status} ${
                resp.bodyAsText().take(100)
            }"
        )
    }
    return resp.body()
}
