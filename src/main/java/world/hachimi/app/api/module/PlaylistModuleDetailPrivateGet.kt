/*
 * Fetches playlist detail with a GET: it optionally refreshes the token, turns the request object
 * into query parameters, sends it with auth and a request ID, and decodes the body only on HTTP
 * 200. Any other status throws, and a 401 is first reported to the auth listener.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.logging.Logger

/**
 * GET request for private playlist detail (by ID).
 */
internal suspend fun ApiClient.getPlaylistDetailPrivate(
    auth: Boolean,
    path: String,
    queryParams: PlaylistModule.PlaylistIdReq,
): WebResp<PlaylistModule.DetailResp, CommonError> {
    // The refresh finishes before the request is built, so it runs before applyAuth.
    if (auth) refreshToken()
    val url = buildUrl(path)
    val requestId = generateRequestId()
    Logger.d("ApiClient") { "GET(requestId=$requestId) $path" }
    val response = httpClient.get {
        url(url)
        applyAuth()
        applyRequestId(requestId)
        // Each non-null field of the serialized object becomes one query parameter with its
        // primitive content, so a field holding 42 is sent as 42. A nested object or array field
        // makes jsonPrimitive throw.
        for ((name, value) in json.encodeToJsonElement(queryParams).jsonObject) {
            if (value !is JsonNull) {
                parameter(name, value.jsonPrimitive.content)
            }
        }
    }.body<HttpResponse>()
    if (response.status != HttpStatusCode.OK) {
        // Notify the auth listener before failing on a 401
        if (response.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, response))
        }
        val text = response.bodyAsText()
        // error throws IllegalStateException, and the message keeps only the first 100 characters
        // of the body.
        error("Error response for request[$requestId]: ${response.status} ${text.take(100)}")
    }
    // Reached only on status 200, where the body is decoded as the WebResp.
    return response.body()
}
