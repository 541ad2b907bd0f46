/*
 * Two inline GET extensions on ApiClient fetch a path and decode the reply as WebResp<T,
 * CommonError>. Each refreshes the token first when auth is set, then tags the request with a new
 * request id. Any status other than 200 throws IllegalStateException, and a 401 notifies
 * authListener first. The second overload also turns a serializable query object into URL
 * parameters.
 */
package world.hachimi.app.api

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
import world.hachimi.app.logging.Logger

internal suspend inline fun <reified T : Any> ApiClient.get(
    auth: Boolean, path: String
): WebResp<T, CommonError> {
    if (auth) refreshToken()

    val url = buildUrl(path)
    val requestId = generateRequestId()
    Logger.d("ApiClient", "GET(requestId=$requestId) to $path")

    val resp: HttpResponse = httpClient.get(url) {
        applyAuth()
        applyRequestId(requestId)
    }.body()

    // The 401 callback sits inside check's lazy message lambda, so it runs only when the status is
    // not 200, just before the exception is thrown.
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

    return resp.body<WebResp<T, CommonError>>()
}

@PublishedApi
internal suspend inline fun <reified T, reified P> ApiClient.get(
    auth: Boolean,
    path: String,
    query: P,
): WebResp<T, CommonError> {
    if (auth) {
        refreshToken()
    }

    val url = buildUrl(path)
    val requestId = generateRequestId()

    Logger.d("ApiClient") { "GET(requestId=$requestId) $path" }

    val response = httpClient.get {
        url(url)
        applyAuth()
        applyRequestId(requestId)
        // Every non-null field of the query object becomes a URL parameter
        val queryParams = json.encodeToJsonElement(query).jsonObject
        for ((key, value) in queryParams) {
            if (value !is JsonNull) {
                // Each non-null value must be a JSON primitive, since a nested object or array
                // makes jsonPrimitive throw; for example, page=2 with tag=null sends only ?page=2.
                parameter(key, value.jsonPrimitive.content)
            }
        }
    }

    if (response.status != HttpStatusCode.OK) {
        if (response.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(requestId, path, response),
            )
        }

        error(
            "Error response for request[$requestId]: ${response.status} " +
                response.bodyAsText().take(100),
        )
    }

    return response.body()
}
