/*
 * Sends a JSON POST through ApiClient and decodes a WebResp<Unit, CommonError> when the status is
 * 200. Both functions follow the same steps: optionally refresh the token, build the URL, generate
 * a request id, apply auth and that id to the request, send it, then check the status. postRequest
 * goes through preparePost and execute and logs with android Log. post is inline, uses request,
 * and logs with Logger.
 */
package world.hachimi.app.api.module

import android.util.Log
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.preparePost
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf
import kotlin.text.take
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.logging.Logger

internal suspend fun ApiClient.postRequest(
    auth: Boolean,
    path: String,
    body: Any?,
): WebResp<Unit, CommonError> {
    // Only authenticated calls refresh, and this happens before the request is built.
    if (auth) refreshToken()
    val url = buildUrl(path)
    val requestId = generateRequestId()
    Log.d("ApiClient", "POST(requestId=$requestId) to $path")
    val response = httpClient.preparePost {
        method = HttpMethod.Post
        url(url)
        applyAuth(this)
        applyRequestId(this, requestId)
        contentType(ContentType.Application.Json)
        // A null body becomes NullBody typed as Any, so there is no object to serialize, yet the
        // JSON content type is still sent.
        if (body == null) {
            setBody(NullBody, typeInfo<Any>())
        } else if (body is OutgoingContent) {
            setBody<OutgoingContent>(body)
        } else {
            setBody<Any>(body)
        }
    }.execute().body<HttpResponse>()
    // Only exactly 200 counts as success, so 201 or 204 fall into the error branch.
    if (response.status == HttpStatusCode.OK) {
        return response.body<WebResp<Unit, CommonError>>()
    } else {
        // On 401 the listener is told first, and the call still throws afterwards.
        if (response.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(requestId, path, response)
            )
        }
        // error throws IllegalStateException, quoting at most the first 100 characters of the
        // body.
        error(
            "Error response for request[${requestId}]: ${response.status} ${response.bodyAsText().take(100)}"
        )
    }
}

@OptIn(InternalAPI::class)
internal suspend inline fun ApiClient.post(
    auth: Boolean,
    path: String,
    body: Any?
): WebResp<Unit, CommonError> {
    if (auth) refreshToken()
    val url = buildUrl(path)
    val requestId = generateRequestId()
    Logger.d("ApiClient", "POST(requestId=$requestId) to $path")
    
    val response = httpClient.request {
        method = HttpMethod.Post
        url(url)
        applyAuth(this)
        applyRequestId(this, requestId)
        // Every branch sets the JSON content type.
        when (body) {
            null -> {
                contentType(ContentType.Application.Json)
                // Writing body and bodyType directly is what the InternalAPI opt-in covers.
                this.body = NullBody
                bodyType = TypeInfo(Any::class, typeOf<Any>())
            }
            is OutgoingContent -> {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            else -> {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
        // This sets the same method as the top of the block.
        this.method = HttpMethod.Post
    }.body<HttpResponse>()
    
    if (response.status != HttpStatusCode.OK) {
        if (response.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, response))
        }
        error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
    }
    
    return response.body<WebResp<Unit, CommonError>>()
}
