/*
 * Sends a search as a GET, turning non-null SearchReq fields into query parameters, and parses the
 * WebResp only on HTTP 200; other statuses throw, with a 401 first reported to the auth listener.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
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

suspend fun ApiClient.searchRequest(
    auth: Boolean,
    path: String,
    request: UserModule.SearchReq
): WebResp<UserModule.SearchResp, CommonError> {
    // Refreshes only when auth is true, before the URL and request id are built; applyAuth below
    // runs either way.
    if (auth) refreshToken()
    val url = buildUrl(path)
    val requestId = generateRequestId()
    Logger.d("ApiClient", "GET(requestId=$requestId) $path")

    val response = httpClient.get {
        url(url)
        applyAuth()
        applyRequestId(requestId)
        // Non-null fields of the request become query parameters
        json.encodeToJsonElement(request).jsonObject.forEach { (key, value) ->
            if (value !is JsonNull) {
                // jsonPrimitive throws on nested objects or arrays; content drops the JSON quotes,
                // so "rock" is sent as rock.
                parameter(key, value.jsonPrimitive.content)
            }
        }
    }

    if (response.status == HttpStatusCode.OK) {
        return response.body<WebResp<UserModule.SearchResp, CommonError>>()
    }

    if (response.status == HttpStatusCode.Unauthorized) {
        authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, response))
    }

    // Reached for every non-200 status, 401 included; throws IllegalStateException with at most
    // 100 characters of the body.
    error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
}
