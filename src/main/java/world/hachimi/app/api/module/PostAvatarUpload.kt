/*
 * Sends one file as a multipart POST to an API path, reports upload progress and returns the
 * decoded response body. When auth is true, refreshToken runs first. The URL and request id are
 * then built, and auth and id headers are added to the request. The file goes in the "image"
 * field. Any status other than 200 throws, and a 401 is first reported to authListener.
 */
package world.hachimi.app.api.module

import android.util.Log
import io.ktor.client.call.body
import io.ktor.client.content.ProgressListener
import io.ktor.client.plugins.onUpload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.io.Source
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

internal suspend inline fun ApiClient.postAvatarUpload(
    auth: Boolean,
    path: String,
    listener: ProgressListener,
    filename: String,
    source: Source
): WebResp<Unit, CommonError> {
    if (auth) refreshToken()

    val requestUrl = buildUrl(path)
    // The same id appears in the log line, the request header and the error message, so a failure
    // can be matched to its request.
    val requestId = generateRequestId()
    Log.d("ApiClient", "POST(requestId=$requestId) to $path")

    val response: HttpResponse = httpClient.post {
        method = HttpMethod.Post
        url(requestUrl)
        applyAuth(this)
        applyRequestId(this, requestId)
        // Both limits are 30 s, so the whole upload must finish within 30 seconds.
        timeout {
            connectTimeoutMillis = 30000L
            requestTimeoutMillis = 30000L
        }

        setBody(
            MultiPartFormDataContent(
                formData {
                    append(
                        key = "image",
                        value = InputProvider { source },
                        headers = headersOf(
                            HttpHeaders.ContentDisposition,
                            "filename=\"$filename\""
                        )
                    )
                }
            )
        )
        onUpload(listener)
    }.body()

    // Only exactly 200 counts as success, so a 201 or 204 also ends in the error below.
    if (response.status != HttpStatusCode.OK) {
        // Notify the listener on 401, then fail like any other non-OK status
        if (response.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(requestId, path, response)
            )
        }
        val text = response.bodyAsText()
        // Only the first 100 characters of the error body go into the exception message.
        error("Error response for request[$requestId]: ${response.status} ${text.take(100)}")
    }

    return response.body()
}
