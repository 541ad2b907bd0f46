/*
 * Sends one JSON POST through the shared ApiClient and returns the parsed registration result. The
 * request carries auth and request-id headers, and one requestId links the debug log, any 401
 * notice and the error message. Replies with any status other than 200 are never parsed.
 */
package world.hachimi.app.api.module

import android.util.Log
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

class RegisterEmailPost(
    private val auth: Boolean,
    private val client: ApiClient,
    private val path: String,
    private val body: Any?
) {

    @OptIn(InternalAPI::class)
    suspend operator fun invoke(): WebResp<AuthModule.RegisterResp, CommonError> {
// This runs only when auth is set, and before applyAuth below attaches credentials to the request.
if (auth) {
    client.refreshToken()
}

val url = client.buildUrl(path)
val requestId = client.generateRequestId()
Log.d("ApiClient", "POST(requestId=$requestId) to $path")

val httpResponse: HttpResponse = client.httpClient.post(url) {
    client.applyAuth(this)
    client.applyRequestId(this, requestId)
    this.contentType(ContentType.Application.Json)
    // A null body is sent as NullBody with its type set directly, which needs the InternalAPI
    // opt-in above.
    if (this@RegisterEmailPost.body == null) {
        this.body = NullBody
        bodyType = typeInfo<Any>()
    } else {
        setBody<Any>(this@RegisterEmailPost.body)
    }
}.body()

// Any non-OK status is reported (401 also to the auth listener) and raised as an error
if (httpResponse.status != HttpStatusCode.OK) {
    if (httpResponse.status == HttpStatusCode.Unauthorized) {
        client.authListener.onAuthenticationError(
            AuthError.UnauthorizedDuringRequest(requestId, path, httpResponse)
        )
    }
    val text = httpResponse.bodyAsText()
    // error throws an IllegalStateException, and the message keeps at most the first 100
    // characters of the reply text.
    error("Error response for request[$requestId]: ${httpResponse.status} ${text.take(100)}")
}

// The body is deserialized into the WebResp type declared as the return type.
return httpResponse.body()
    }

}
