/*
 * Uploads a playlist cover as a multipart POST made of a JSON-encoded request part and an image
 * part, reporting upload progress to the given listener. A 200 response is decoded into a WebResp,
 * and any other status throws IllegalStateException with the status and at most 100 body
 * characters.
 */
package world.hachimi.app.api.module

import android.util.Log

import io.ktor.client.call.body
import io.ktor.client.content.ProgressListener
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf

import kotlinx.io.Source
import kotlinx.serialization.encodeToString

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

internal suspend fun PlaylistModule.postSetCover(
    requiresAuth: Boolean,
    client: ApiClient,
    route: String,
    listener: ProgressListener,
    req: PlaylistModule.SetCoverReq,
    image: Source,
    filename: String
): WebResp<Unit, CommonError> {
    // The refresh finishes before the request is built, so it always precedes applyAuth.
    if (requiresAuth) {
        client.refreshToken()
    }
    val url = client.buildUrl(route)
    // One id is logged, attached to the request, and quoted in auth and error reports, linking
    // them.
    val requestId = client.generateRequestId()
    Log.d("ApiClient", "POST(requestId=$requestId) to $route")
    val res = client.httpClient.preparePost(url) {
        client.applyAuth(this)
        client.applyRequestId(this, requestId)
        setBody(MultiPartFormDataContent(formData {
            append("json", client.json.encodeToString(req), headersOf(HttpHeaders.ContentType, "application/json"))
            append("image", image, headersOf(HttpHeaders.ContentDisposition, "filename=\"$filename\""))
        }))
        onUpload(listener)
    }.execute().body<HttpResponse>()
    if (res.status == HttpStatusCode.OK) {
        return res.body<WebResp<Unit, CommonError>>()
    }
    // There is no return here, so after the listener is told, control falls through and callers
    // still get the exception below.
    if (res.status == HttpStatusCode.Unauthorized) {
        client.authListener.onAuthenticationError(
            AuthError.UnauthorizedDuringRequest(requestId, route, res)
        )
    }
    val body = res.bodyAsText()
    error("Error response for request[$requestId]: ${res.status} ${body.take(100)}")
}
