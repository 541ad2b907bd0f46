/*
 * Runs a tag-search GET. It optionally refreshes the token, tags the request with a generated id,
 * and flattens the request object into query parameters. It returns the parsed wrapper only on
 * HTTP 200 and throws otherwise, first notifying the auth listener on 401.
 */
package world.hachimi.app.api.module

import android.util.Log

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun ApiClient.tagSearchGet(
    auth: Boolean,
    path: String,
    query: SongModule.TagSearchReq,
): WebResp<SongModule.TagSearchResp, CommonError> {
    // The refresh happens before any request state is built, and only when the caller asks for
    // auth.
    if (auth) refreshToken()

    val url = buildUrl(path)
    val requestId = generateRequestId()

    Log.d("ApiClient", "GET(requestId=$requestId) $path")

    val builder = HttpRequestBuilder().apply {
        url(url)
        applyAuth()
        applyRequestId(requestId)

        // Every non-null field of the request becomes a query parameter
        val queryJson = json.encodeToJsonElement(SongModule.TagSearchReq.serializer(), query).jsonObject
        // Null fields are omitted from the query string, not sent empty. Every other field must
        // encode as a JSON primitive, because jsonPrimitive throws for objects or arrays.
        queryJson.forEach { (key, value) ->
            if (value !is JsonNull)
                parameter(key, value.jsonPrimitive.content)
        }

        method = HttpMethod.Get
    }

    val resp = HttpStatement(builder, httpClient).execute().body<HttpResponse>()

    // Only 200 is parsed, so any other 2xx status such as 204 falls into the error branch.
    if (resp.status == HttpStatusCode.OK) {
        return resp.body<WebResp<SongModule.TagSearchResp, CommonError>>()
    } else {
        // On 401 the listener is told, and the call still throws below.
        if (resp.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(
                    requestId,
                    path,
                    resp
                )
            )
        }
        // error throws IllegalStateException, and the message keeps at most 100 characters of the
        // response body.
        error("Error response for request[$requestId]: ${resp.status} ${resp.bodyAsText()
            .take(100)}")
    }
}
