/*
 * Fetches one page of review data by GET and returns it decoded as a WebResp of
 * PublishModule.PageResp or CommonError, refreshing the token first when auth is set. The PageReq
 * fields become query parameters, and any status other than 200 throws.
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

@Suppress("SameParameterValue")
internal suspend inline fun ApiClient.reviewPageGet(
    auth: Boolean,
    path: String,
    query: PublishModule.PageReq,
): WebResp<PublishModule.PageResp, CommonError> {
    if (auth) refreshToken()
    val url = buildUrl(path)
    val requestId = generateRequestId()
    Logger.d("ApiClient", "GET(requestId=$requestId) $path")
    val response: HttpResponse = httpClient.get {
        url(url)
        applyAuth()
        applyRequestId(requestId)
        // Flatten the request object into query parameters, skipping nulls
        for ((key, value) in json.encodeToJsonElement(query).jsonObject) {
            if (value !is JsonNull) {
                // content gives the raw text, so a string field abc is sent as abc rather than
                // "abc", and a number 2 as 2; each non-null field must be a JSON primitive.
                parameter(key, value.jsonPrimitive.content)
            }
        }
    }.body()
    if (response.status != HttpStatusCode.OK) {
        if (response.status == HttpStatusCode.Unauthorized) {
            // A 401 reaches the listener before the throw below, so both the auth handler and the
            // caller see it.
            authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, response))
        }
        // error throws IllegalStateException, keeping only the first 100 characters of the body in
        // the message.
        error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
    }
    return response.body<WebResp<PublishModule.PageResp, CommonError>>()
}
