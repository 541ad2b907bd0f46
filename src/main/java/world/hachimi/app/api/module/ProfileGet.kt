/*
 * Fetches a public user profile with a GET request, turning the request object into query
 * parameters and mapping the HTTP status to a parsed response or an exception. The client supplies
 * token refresh, URL building, request-id tagging and auth headers. A 401 is reported to the auth
 * listener before the call throws.
 */
package world.hachimi.app.api.module

import android.util.Log

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonNull

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.api.module.UserModule.ProfileReq
import world.hachimi.app.api.module.UserModule.PublicUserProfile
import world.hachimi.app.logging.Logger

internal suspend inline fun ApiClient.profileGet(
    auth: Boolean,
    path: String,
    query: ProfileReq
): WebResp<PublicUserProfile, CommonError> {
    // Refreshing before applyAuth lets the header carry the current token; this is skipped when
    // auth is false.
    if (auth) refreshToken()
    val url = buildUrl(path)
    val requestId = generateRequestId()
    Logger.d("ApiClient", "GET(requestId=$requestId) $path")
    return httpClient.get(url) {
        applyAuth()
        applyRequestId(requestId)
        // Null fields are dropped; every other field is sent as its primitive's text content.
        json.encodeToJsonElement(ProfileReq.serializer(), query).jsonObject
            .forEach { (k, v) -> if (v != JsonNull) parameter(k, v.jsonPrimitive.content) }
    }.body<HttpResponse>().let {
        when (it.status) {
            HttpStatusCode.OK -> it.body()
            HttpStatusCode.Unauthorized -> {
                authListener.onAuthenticationError(
                    AuthError.UnauthorizedDuringRequest(requestId, path, it)
                )
                // After the listener is notified the call still throws, so callers always see an
                // exception on 401. The body text in the message is cut to 100 characters.
                error("Error response for request[$requestId]: ${it.status} ${it.bodyAsText().take(100)}")
            }
            else -> error("Error response for request[$requestId]: ${it.status} ${it.bodyAsText().take(100)}")
        }
    }
}
