/*
 * Issues one GET request through ApiClient, turning a serialized request object into URL query
 * parameters, and returns the decoded body only on HTTP 200. On 401 it first tells the auth
 * listener, then fails like every other non-OK status, so callers always get either a response or
 * an exception.
 */
package world.hachimi.app.api.module

import android.util.Log
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

/**
 * Sends a GET request for a user's songs, passing the non-null fields of [query] as URL parameters.
 * Notifies the auth listener on 401 and throws on any non-OK status.
 */
internal suspend inline fun ApiClient.pageByUserGet(
    auth: Boolean,
    path: String,
    query: SongModule.PageByUserReq,
): WebResp<SongModule.PageByUserResp, CommonError> {
    // The token refresh runs only when auth is true, and it finishes before the request is built.
    if (auth) refreshToken()
    val url = buildUrl(path)
    // The same id goes into the log line, the request and any error message, so all three can be
    // matched up.
    val requestId = generateRequestId()
    Log.d("ApiClient", "GET(requestId=$requestId) $path")
    val response = httpClient.get {
        url(url)
        applyAuth()
        applyRequestId(requestId)
        // 序列化查询参数
        json.encodeToJsonElement(
            serializer = SongModule.PageByUserReq.serializer(),
            value = query
        ).jsonObject.let { queryJson ->
            queryJson.forEach { (key, element) ->
                if (element !is JsonNull) parameter(key, element.jsonPrimitive.content)
            }
        }
    }
    // Only exactly 200 counts as success, so a 201 or 204 also falls through to the error below.
    if (response.status == HttpStatusCode.OK) return response.body()
    if (response.status == HttpStatusCode.Unauthorized) {
        authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, response))
    }
    // The body text is cut to its first 100 characters. This line also runs after a 401, so
    // notifying the listener never stops the throw.
    error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
}
