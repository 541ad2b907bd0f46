package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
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

import kotlin.reflect.typeOf
import kotlin.text.take

import io.ktor.utils.io.InternalAPI
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.logging.Logger

/**
 * POSTs a body that expects no data payload and decodes the reply as WebResp<Unit, CommonError>;
 * any status other than 200 throws instead of returning.
 */
@OptIn(InternalAPI::class)
internal suspend inline fun ApiClient.post(
    auth: Boolean,
    path: String,
    body: Any?
): WebResp<Unit, CommonError> {
    // Refreshes before the URL and headers are built, so applyAuth sees the refreshed token.
    if (auth) refreshToken()
    val url = buildUrl(path)
    val requestId = generateRequestId()
    Logger.d("ApiClient", "POST(requestId=$requestId) to $path")
    
    val response = httpClient.request {
        method = HttpMethod.Post
        url(url)
        applyAuth(this)
        applyRequestId(this, requestId)
        when (body) {
            null -> {
                contentType(ContentType.Application.Json)
                // A null body is sent as NullBody with an explicit type, so no JSON "null" is
                // serialized.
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
        this.method = HttpMethod.Post
    }.body<HttpResponse>()
    
    // Non-200 replies throw IllegalStateException; a 401 first notifies authListener with the
    // request id, and the error text keeps only the first 100 characters of the body.
    if (response.status != HttpStatusCode.OK) {
        if (response.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, response))
        }
        error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
    }
    
    return response.body<WebResp<Unit, CommonError>>()
}
