/*
 * Sends one JSON POST through the shared ApiClient and returns the decoded reply. It optionally
 * refreshes the token first, and tags the request with a generated id used in logs, headers and
 * errors. Any status other than 200 is thrown as an error.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.logging.Logger

internal suspend inline fun postRequest(auth: Boolean, client: ApiClient, path: String, body: Any?, ): WebResp<Unit, CommonError> {
    if (auth) {
        client.refreshToken()
    }
    val url = client.buildUrl(path)
    // The same id goes to the log line, the request header and the failure message, so the three
    // can be matched up.
    val requestId = client.generateRequestId()
    Logger.d("ApiClient", "POST(requestId=$requestId) to $path")

    val response = client.httpClient.request {
        method = HttpMethod.Post
        url(url)
        client.applyAuth(this)
        client.applyRequestId(this, requestId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }.body<HttpResponse>()

    // check throws IllegalStateException and runs this lambda only on failure. A 401 therefore
    // notifies the auth listener before throwing, while other statuses just throw. The body text
    // is cut to 100 characters.
    check(response.status == HttpStatusCode.OK) {
        if (response.status == HttpStatusCode.Unauthorized) {
            client.authListener.onAuthenticationError(AuthError.UnauthorizedDuringRequest(requestId, path, response))
        }
        "Error response for request[$requestId]: ${response.status} ${
            response.bodyAsText().take(100)
        }"
    }

    // The body is decoded as WebResp<Unit, CommonError>, the declared return type.
    return response.body()
}
