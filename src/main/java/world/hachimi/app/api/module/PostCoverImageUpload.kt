/*
 * Uploads one image as a multipart POST to an API path and decodes the reply as a WebResp of
 * SongModule.UploadImageResp. The request carries the client's auth and request-id headers and
 * reports progress to the caller's listener. Any status but 200 throws, and a 401 is first passed
 * to authListener.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.content.ProgressListener
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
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

suspend fun ApiClient.postCoverImageUpload(
    auth: Boolean,
    path: String,
    listener: ProgressListener,
    filename: String,
    source: Source,
): WebResp<SongModule.UploadImageResp, CommonError> {
    if (auth) {
        refreshToken()
    }
    val url = path.let { buildUrl(it) }
    val requestId = generateRequestId()

    Logger.d("ApiClient", "POST(requestId=$requestId) to $path")
    val statement = httpClient.preparePost(url) {
        applyAuth()
        applyRequestId(requestId)
        setBody(
            MultiPartFormDataContent(
                formData {
                    // The part is named "image", the Source is passed through an InputProvider,
                    // and the filename goes in the part's Content-Disposition header.
                    this.append("image", InputProvider { source }, headersOf(HttpHeaders.ContentDisposition, "filename=\"$filename\""))
                }
            )
        )
        // Progress is reported to the caller's listener while the body is sent.
        onUpload(listener)
        method = HttpMethod.Post
    }.execute()

    val resp = statement.body<HttpResponse>()
    if (resp.status != HttpStatusCode.OK) {
        if (resp.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(requestId, path, resp)
            )
        }
        // error() throws IllegalStateException, and the message keeps only the first 100
        // characters of the response body.
        error("Error response for request[${requestId}]: ${resp.status} ${resp.bodyAsText().take(100)}")
    }

    // This is reached only on 200, where the body is deserialized into the declared WebResp type.
    return resp.body()
}
