/*
 * Sends JSON POST requests to a base URL through a Ktor OkHttp client, attaching a bearer token
 * and a per-request id header, and passes itself to the feature modules so they can call back into
 * it. The token pair lives here and is written only through setToken. Before an authenticated
 * post, refreshToken checks the access token's expiry and renews the pair through authModule under
 * a mutex. Refresh outcomes and 401 responses go to authListener. A 200 response is decoded as
 * WebResp; any other status throws.
 */
package world.hachimi.app.api

import android.util.Log

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import world.hachimi.app.api.module.AuthModule
import world.hachimi.app.api.module.PlayHistoryModule
import world.hachimi.app.api.module.PlaylistModule
import world.hachimi.app.api.module.PublishModule
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.api.module.UserModule
import world.hachimi.app.logging.Logger
import java.util.UUID
import kotlin.io.encoding.Base64
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

class ApiClient(private val baseUrl: String) {
    val json: Json = WebResp.json
    val httpClient: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(WebResp.json) }
        // No default limits; the uploads set their own through timeout { }.
        install(HttpTimeout)
    }
    /**
     * Receives token changes and authentication errors; stays on the default until callers replace
     * it.
     */
    var authListener: AuthenticationListener = DefaultAuthenticationListener

    var accessToken: String? = null
        private set
    var refreshToken: String? = null
        private set
    /**
     * Serializes refreshes: a second caller waits, then sees the renewed token and returns at the
     * expiry check.
     */
    private val refreshMutex = Mutex()

    val authModule = AuthModule(this)
    val songModule = SongModule(this)
    val playlistModule = PlaylistModule(this)
    val playHistoryModule = PlayHistoryModule(this)
    val userModule = UserModule(this)
    val publishModule = PublishModule(this)

    fun setToken(access: String?, refresh: String?) {
        accessToken = access
        refreshToken = refresh
    }

    /**
     * Trailing slashes on the base are dropped, so paths should start with '/': base "api/" plus
     * "/song" gives "api/song".
     */
    fun buildUrl(path: String): String = baseUrl.trimEnd('/') + path

    fun generateRequestId(): String = UUID.randomUUID().toString()

    fun HttpRequestBuilder.applyAuth() {
        accessToken?.let { bearerAuth(it) }
    }

    /**
     * Kotlin compiles the extension and this overload to the same JVM signature, so the distinct
     * JvmName keeps them from clashing.
     */
    @JvmName("applyAuthTo")
    fun applyAuth(builder: HttpRequestBuilder) = builder.applyAuth()

    fun HttpRequestBuilder.applyRequestId(requestId: String) {
        header("X-Request-Id", requestId)
    }

    @JvmName("applyRequestIdTo")
    fun applyRequestId(builder: HttpRequestBuilder, requestId: String) = builder.applyRequestId(requestId)

    /**
     * Renews the token pair when the access token (JWT-like, `exp` in its payload) has expired or
     * expires within a minute. A token without a readable expiry is left to the server's 401.
     */
    suspend fun refreshToken(): Unit = refreshMutex.withLock {
        val access = accessToken ?: return@withLock
        val refresh = refreshToken ?: return@withLock
        val expiry = tokenExpiry(access) ?: return@withLock
        // Example: with exp 30 seconds away the difference is not over 60 seconds, so refresh
        // proceeds; at 90 seconds it returns early.
        if (expiry - Clock.System.now() > 60.seconds) return@withLock
        val path = "/auth/refresh_token"
        val requestId = generateRequestId()
        Logger.i("ApiClient", "Refreshing token(requestId=$requestId)")
        val resp = try {
            authModule.refreshToken(AuthModule.RefreshTokenReq(refresh))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.e("ApiClient", "Failed to refresh token", e)
            authListener.onAuthenticationError(AuthError.UnknownError(requestId, path, e))
            // The old tokens stay in place, and the pending post continues with them.
            return@withLock
        }
        if (resp.ok) {
            val pair = resp.okData<AuthModule.TokenPair>()
            setToken(pair.accessToken, pair.refreshToken)
            authListener.onTokenChange(pair.accessToken, pair.refreshToken)
        } else {
            authListener.onAuthenticationError(AuthError.RefreshTokenError(requestId, path, resp.errData<CommonError>()))
        }
    }

    private fun tokenExpiry(token: String): Instant? = runCatching {
        // The second dot-separated segment is decoded as base64url with optional padding; a
        // missing segment, missing exp or non-numeric exp makes runCatching return null.
        val payload = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(token.split('.')[1])
        Instant.fromEpochSeconds(json.parseToJsonElement(payload.decodeToString()).jsonObject.getValue("exp").jsonPrimitive.long)
    }.getOrNull()

    /**
     * Reified T lets body() decode WebResp<T, CommonError> with the real type; as a public inline
     * function it can reach only public members, which is why the helpers it calls are public.
     */
    suspend inline fun <reified T> post(path: String, body: Any, auth: Boolean): WebResp<T, CommonError> {
        if (auth) {
            refreshToken()
        }
        val url = buildUrl(path)
        val requestId = generateRequestId()

        Log.d("ApiClient", "POST(requestId=${requestId}) to $path")

        val resp = httpClient.post(url) {
            // Applied after refreshToken so the header carries any token just renewed.
            applyAuth(this)
            applyRequestId(this, requestId)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // Only exactly 200 is decoded; other 2xx codes fall through to the error.
        if (resp.status == HttpStatusCode.OK) {
            return resp.body()
        }
        if (resp.status == HttpStatusCode.Unauthorized) {
            authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(
                    requestId,
                    path,
                    resp
                )
            )
        }
        val body = resp.bodyAsText()
        // error() raises IllegalStateException carrying the status and at most 100 characters of
        // the body.
        throw error("Error response for request[$requestId]: ${resp.status} ${body.take(100)}")
    }
}
