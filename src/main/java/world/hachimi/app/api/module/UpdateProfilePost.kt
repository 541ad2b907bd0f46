/*
 * Sends a JSON POST to a path and returns the decoded envelope on status 200; any other status
 * throws, and a 401 also notifies the auth listener first.
 */
package world.hachimi.app.api.module

import android.util.Log

import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import kotlin.text.take

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

@JvmSynthetic
internal suspend fun ApiClient.updateProfilePost(
    auth: Boolean,
    path: String,
    body: Any,
): WebResp<Unit, CommonError> {
    // Only the refresh depends on auth; applyAuth below runs either way.
    if (auth) refreshToken()
    val url = buildUrl(path)
    // One id tags the log line, the request, any auth error and the thrown message, so a failure
    // can be matched across them.
    val requestId = generateRequestId()
    Log.d("ApiClient", "POST(requestId=$requestId) to $path")
    val statement = httpClient.preparePost(url) {
        applyAuth()
        applyRequestId(requestId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }
    val response = statement.execute().body<HttpResponse>()
    // Only exactly 200 is decoded; a 201 or 204 goes to the error branch.
    return if (response.status == HttpStatusCode.OK) {
        response.body<WebResp<Unit, CommonError>>()
    } else {
        if (response.status == HttpStatusCode.Unauthorized) {
            // The listener is told, but the call still throws below.
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(requestId, path, response)
            )
        }
        val responseText = response.bodyAsText()
        val status = response.status
        // error throws IllegalStateException, keeping at most the body's first 100 characters.
        error("Error response for request[$requestId]: $status ${responseText.take(100)}")
    }
}
