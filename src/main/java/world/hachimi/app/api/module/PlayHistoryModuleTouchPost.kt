/*
 * Sends one JSON POST through the shared ApiClient and maps the reply to a typed result. Invoking
 * it refreshes the token when auth is set, adds auth and request-id headers and a body chosen by
 * its kind, then branches on status: 200 is decoded as WebResp<Unit, CommonError>, 401 is reported
 * to the auth listener, and every non-200 status throws IllegalStateException.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.logging.Logger

internal class PlayHistoryModuleTouchPost(
    private val auth: Boolean,
    private val client: ApiClient,
    private val path: String,
    private val body: Any?
) {
    suspend operator fun invoke(scope: CoroutineScope): WebResp<Unit, CommonError> {
        // This runs before the request is built, so applyAuth below reads the token as it stands
        // after any refresh.
        if (auth) client.refreshToken()
        val url = client.buildUrl(path)
        // The same id appears in the log line, the request header and any error message.
        val requestId = client.generateRequestId()
        Logger.d("ApiClient", "POST(requestId=$requestId) to $path")
        val body = this.body // inside the builder block, a bare `body` would be the request's own (empty) body

        val statement = client.httpClient.preparePost(url) {
            client.applyAuth(this)
            client.applyRequestId(this, requestId)
            contentType(ContentType.Application.Json)

            // A null body goes out as NullBody, and ready-made OutgoingContent is sent untouched;
            // anything else goes to the serializer typed as Any.
            if (body == null) {
                setBody(NullBody, typeInfo<Any>())
            } else if (body is OutgoingContent) {
                setBody(body)
            } else {
                setBody(body, typeInfo<Any>())
            }
        }

        val response = statement.execute().body<HttpResponse>()

        return when (response.status) {
            HttpStatusCode.OK -> {
                response.body<WebResp<Unit, CommonError>>()
            }

            HttpStatusCode.Unauthorized -> {
                client.authListener.onAuthenticationError(
                    AuthError.UnauthorizedDuringRequest(requestId, path, response)
                )
                // Notifying the listener does not end the call: it still throws, with at most 100
                // characters of the body in the message.
                error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
            }

            else -> error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
        }
    }
}
