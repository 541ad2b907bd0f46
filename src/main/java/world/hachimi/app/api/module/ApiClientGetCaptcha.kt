/*
 * Sends a GET to the given path and decodes a 200 reply into a captcha WebResp; any other status
 * throws, and a 401 is reported to the auth listener first.
 */
package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.logging.Logger

suspend inline fun ApiClient.getCaptcha(
    path: String,
    auth: Boolean,
): WebResp<AuthModule.GenerateCaptchaResp, CommonError> {
    // The token is refreshed only when auth is true, yet applyAuth below runs on every call.
    if (auth) refreshToken()
    val url = buildUrl(path)
    // One id links the log line, the request and any thrown error message.
    val requestId = generateRequestId()
    Logger.d("ApiClient", "GET(requestId=$requestId) to $path")
    return httpClient
        .get(url) {
            applyAuth()
            applyRequestId(requestId)
        }.run {
            if (status != HttpStatusCode.OK) {
                // Let the auth listener react before the failure is raised
                if (status == HttpStatusCode.Unauthorized) {
                    authListener.onAuthenticationError(
                        AuthError.UnauthorizedDuringRequest(
                            requestId = requestId,
                            endpoint = path,
                            response = this,
                        )
                    )
                }
                // error throws IllegalStateException, so any status other than 200, even another
                // 2xx, ends here, with the body text cut to its first 100 characters.
                error("Error response for request[$requestId]: $status ${bodyAsText().take(100)}")
            } else
                body<WebResp<AuthModule.GenerateCaptchaResp, CommonError>>()
        }
}
