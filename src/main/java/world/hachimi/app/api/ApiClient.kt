package world.hachimi.app.api

import android.util.Log

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

class ApiClient {
    /**
     * Reified T is needed so resp.body() can deserialize into WebResp<T, CommonError> at the call
     * site; a 200 response must decode to that shape.
     */
    suspend inline fun <reified T> post(path: String, body: Any, auth: Boolean): WebResp<T, CommonError> {
        if (auth) {
            // Runs before applyAuth, so the request carries whatever token refreshToken leaves in
            // place.
            refreshToken()
        }
        val url = buildUrl(path)
        val requestId = generateRequestId()

        Log.d("ApiClient", "POST(requestId=${requestId}) to $path")

        val resp = httpClient.post(url) {
            applyAuth(this)
            applyRequestId(this, requestId)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (resp.status == HttpStatusCode.OK) {
            return resp.body()
        }
        // A 401 notifies authListener, then still falls through to the throw below.
        if (resp.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(
                    requestId,
                    path,
                    resp
                )
            )
        }
        val body = resp.bodyAsText()
        // Only the first 100 characters of the error body go into the message.
        throw error("Error response for request[$requestId]: ${resp.status} ${body.take(100)}")
    }
}
