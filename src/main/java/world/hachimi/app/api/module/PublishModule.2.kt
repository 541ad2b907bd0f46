package world.hachimi.app.api.module

import android.util.Log

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.client.call.body
import io.ktor.http.HttpStatusCode

import kotlin.text.take

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonNull

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

class PublishModule {

    @Suppress("SameParameterValue")
    private suspend inline fun ApiClient.getPage(auth: Boolean, path: String, query: PageReq): WebResp<PageResp, CommonError> {
        // Refresh runs before building the request so applyAuth attaches the current token.
        if (auth) refreshToken()

        val webPath = buildUrl(path)
        val requestId = generateRequestId()
        Log.d("ApiClient", "GET(requestId=$requestId) $path")

        val response = httpClient.get(webPath) {
            applyAuth()
            applyRequestId(requestId)
            // The query is serialized to a JSON object so each field becomes one query parameter.
            // Null fields are skipped rather than sent as "null", and each value must be a
            // primitive, since jsonPrimitive throws on nested objects or arrays.
            json.encodeToJsonElement(PageReq.serializer(), query).jsonObject.forEach { (k, v) ->
                if (v is JsonNull) return@forEach
                parameter(k, v.jsonPrimitive.content)
            }
        }

        // Only 200 returns a body. A 401 notifies authListener but does not return, so it still
        // falls through to error(); every other status throws directly.
        when (response.status) {
            HttpStatusCode.OK -> return response.body()
            HttpStatusCode.Unauthorized -> authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(
                    requestId,
                    path,
                    response
                )
            )
        }

        // The body is truncated to 100 characters to keep the exception message short.
        error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
    }
}
