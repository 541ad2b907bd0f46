/*
 * Runs a song search as a GET request: it serializes the request object, adds each non-null field
 * as a query parameter and decodes a 200 reply into WebResp. Any other status throws
 * IllegalStateException, and a 401 first notifies the auth listener with the request id.
 */
package world.hachimi.app.api.module

import android.util.Log

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

internal suspend inline fun ApiClient.searchGet(
    auth: Boolean,
    path: String,
    query: SongModule.SearchReq,
): WebResp<SongModule.SearchResp, CommonError> {
    // Only authenticated calls refresh the token, and this happens before applyAuth runs.
    if (auth) refreshToken()
    val url = buildUrl(path)
    val requestId = generateRequestId()
    Log.d("ApiClient", "GET(requestId=$requestId) $path")
    val response = httpClient.get {
        url(url)
        applyAuth(this)
        applyRequestId(this, requestId)
        val body = json.encodeToJsonElement(SongModule.SearchReq.serializer(), query).jsonObject
        // Null fields are left out of the query string
        body.forEach { (name, element) ->
            if (element !is JsonNull) {
                // Each field must be a JSON primitive, because jsonPrimitive throws on a nested
                // object or array. content gives the unquoted text, so a string field value abc is
                // sent as abc.
                parameter(name, element.jsonPrimitive.content)
            }
        }
    }.body<HttpResponse>()
    if (response.status != HttpStatusCode.OK) {
        if (response.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, response))
        }
        val body = response.bodyAsText()
        // Only the first 100 characters of the error body go into the exception message.
        error("Error response for request[$requestId]: ${response.status} ${body.take(100)}")
    }
    // Reached only on 200 OK.
    return response.body()
}
