/*
 * Sends a GET whose query string is built from a cursor request and decodes the JSON envelope on a
 * 200 response. It can refresh the token first and tags the request with a generated id for logs
 * and errors. A 401 response is reported to the client's auth listener, and every non-200 status
 * ends in an exception.
 */
package world.hachimi.app.api.module

import android.util.Log

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

/**
 * Inline and reified so that the body decoder receives the concrete T at each call site.
 */
internal suspend inline fun <reified T> getCursor(
        auth: Boolean,
        client: ApiClient,
        url: String,
        req: PlayHistoryModule.CursorReq
    ): WebResp<T, CommonError> {

        if (auth) {
            client.refreshToken()
        }

        val urlFull = client.buildUrl(url)

        val requestId = client.generateRequestId()
        Log.d("ApiClient", "GET(requestId=$requestId) $url")
        val httpResp = client.httpClient.get {
            this.url(urlFull)
            client.applyAuth(this)
            client.applyRequestId(this, requestId)
            // Flatten the request object into query parameters, skipping nulls
            val queryJson = client.json.encodeToJsonElement(PlayHistoryModule.CursorReq.serializer(), req).jsonObject
            for ((k, v) in queryJson) {
                if (v is JsonNull) continue
                // Each non-null value must be a JSON primitive, and its content string becomes the
                // parameter, so a number 20 is sent as "20".
                parameter(k, v.jsonPrimitive.content)
            }
        }

        if (httpResp.status == HttpStatusCode.OK) {
            return httpResp.body<WebResp<T, CommonError>>()
        } else if (httpResp.status == HttpStatusCode.Unauthorized) {
            client.authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(requestId, url, httpResp)
            )
        }

        // Every non-200 status reaches this line, including 401 after the listener has been
        // notified, and the message keeps only the first 100 characters of the body.
        error("Error response for request[$requestId]: ${httpResp.status} ${httpResp.bodyAsText().take(100)}")
    }
