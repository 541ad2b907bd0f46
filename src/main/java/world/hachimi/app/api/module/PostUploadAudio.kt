/*
 * Uploads one audio file as a multipart POST and decodes a 200 reply into a WebResp. The request
 * carries auth and request-id headers, 60-second timeouts and progress reporting through the
 * listener. Any other status throws, with a 401 first reported to authListener.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.content.ProgressListener
import io.ktor.client.plugins.onUpload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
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
import world.hachimi.app.logging.Logger

internal suspend inline fun ApiClient.postUploadAudio(
    auth: Boolean,
    path: String,
    listener: ProgressListener,
    filename: String,
    source: Source
): WebResp<SongModule.UploadAudioFileResp, CommonError> {
    // When auth is true, refreshToken is awaited before the request is built, so it finishes ahead
    // of applyAuth.
    if (auth) refreshToken()

    val url = buildUrl(path)
    // This requestId goes into the header, the log line and any error, which ties them together.
    val requestId = generateRequestId()
    Logger.d("ApiClient", "POST(requestId=$requestId) to $path")
    val response = httpClient.post {
        method = HttpMethod.Post
        url(url)
        applyAuth()
        applyRequestId(requestId)
        setBody(
            MultiPartFormDataContent(
                formData {
                    // The single part is named "audio", and its Content-Disposition carries the
                    // caller's filename in quotes.
                    append(
                        "audio", InputProvider { source }, headersOf(
                            HttpHeaders.ContentDisposition,
                            "filename=\"${filename}\""
                        )
                    )
                }
            )
        )
        timeout { requestTimeoutMillis = 60000; socketTimeoutMillis = 60000; connectTimeoutMillis = 60000 }
        onUpload(listener)
    }.body<HttpResponse>()
    if (response.status == HttpStatusCode.OK)
        return response.body<WebResp<SongModule.UploadAudioFileResp, CommonError>>()

    // This branch does not return, so the caller still gets the exception below after authListener
    // is notified.
    if (response.status == HttpStatusCode.Unauthorized)
        authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, response))

    // error() throws IllegalStateException with the status and at most the first 100 characters of
    // the body.
    error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
}
