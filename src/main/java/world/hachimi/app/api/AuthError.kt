/*
 * Models authentication failures as a closed set of cases, so a when over AuthError can be
 * exhaustive.
 */
package world.hachimi.app.api

import io.ktor.client.statement.HttpResponse

sealed class AuthError {
    data class ErrorHttpResponse(val requestId: String, val endpoint: String, val response: HttpResponse): AuthError()
    data class UnauthorizedDuringRequest(val requestId: String, val endpoint: String, val response: HttpResponse): AuthError()
    /**
     * Carries a decoded CommonError body instead of a raw HttpResponse, unlike the two cases
     * above.
     */
    data class RefreshTokenError(val requestId: String, val endpoint: String, val error: CommonError): AuthError()
    data class UnknownError(val requestId: String, val endpoint: String, val exception: Throwable): AuthError()
}
