package world.hachimi.app.api.module

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.logging.Logger

/**
 * POST helper returning a WebResp with no payload type. Any status other than 200 throws; a 401
 * first notifies authListener with this requestId and path, then throws as well.
 */
internal suspend fun ApiClient.postRequest(
    auth: Boolean,
    path: String,
    body: Any?
): WebResp<Unit, CommonError> {
    // 在请求前刷新token
    if (auth) {
        // Runs before buildUrl and applyAuth, so the header applied below carries the refreshed
        // token.
        refreshToken()
    }

    val fullUrl = buildUrl(path)
    val requestId = generateRequestId()

    Logger.d("ApiClient", "POST(requestId=$requestId) to $path")

    return httpClient.post {
        url(fullUrl)
        applyAuth()
        applyRequestId(requestId)
        contentType(ContentType.Application.Json)
        if (body == null) {
            // 空请求体
            setBody(NullBody)
            // NullBody sends no content even though the Json content type is still set.
            bodyType = typeInfo<Any>()
        } else if (body is OutgoingContent) {
            // 已经是 OutgoingContent，直接使用
            setBody(body)
            // OutgoingContent is already encoded, so no type info is given and Ktor sends it
            // without serializing it again.
            bodyType = null
        } else {
            // 其他情况，让 Ktor 自动序列化
            setBody(body)
            bodyType = typeInfo<Any>()
        }
        method = HttpMethod.Post
    }.run {
        if (status != HttpStatusCode.OK) {
            if (status == HttpStatusCode.Unauthorized) {
                authListener.onAuthenticationError(
                    AuthError.UnauthorizedDuringRequest(
                        requestId = requestId,
                        path = path,
                        response = this
                    )
                )
            }

            // The error text keeps at most the first 100 characters of the response body.
            error("Error response for request[$requestId]: $status ${this.bodyAsText().take(100)}")
        }

        this.body<WebResp<Unit, CommonError>>()
    }
}
