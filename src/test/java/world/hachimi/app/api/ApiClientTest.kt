/*
 * Tests ApiClient's wire behaviour: snake_case envelope parsing, messages for non-200 replies, the
 * authentication listener, token renewal under concurrent calls, query building and upload
 * progress. Four of the six tests call the StubServer that Host starts on the port it reserves.
 * Where a reply must take an exact shape, mocked swaps the client's internal HttpClient for one
 * backed by a MockEngine. One listener records every token change and auth error into lists that
 * the tests assert on.
 */
package world.hachimi.app.api

import android.app.Application
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import world.hachimi.app.api.module.AuthModule
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.api.module.UserModule
import world.hachimi.host.Host
import world.hachimi.stub.StubServer
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** The API client against the server stand-in (MockEngine where the stand-in can't answer as needed). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiClientTest {
    /**
     * The lists are CopyOnWriteArrayList because the listener can be called from concurrent
     * request coroutines, as in the renewal test.
     */
    private val errors = CopyOnWriteArrayList<AuthError>()
    private val tokens = CopyOnWriteArrayList<Pair<String, String>>()
    private val listener = object : AuthenticationListener {
        override suspend fun onTokenChange(accessToken: String, refreshToken: String) { tokens += accessToken to refreshToken }
        override suspend fun onAuthenticationError(err: AuthError) { errors += err }
    }
    /**
     * JUnit creates a new instance for each test, so the client and the lists start fresh every
     * time.
     */
    private lateinit var api: ApiClient

    /**
     * The port is reserved before startServer, whose returned URL the client uses. StubServer is
     * reset so that each test begins from the same data.
     */
    @Before fun server() {
        Host.reserveServerPort()
        api = ApiClient(Host.startServer()).also { it.authListener = listener }
        StubServer.reset()
    }

    /** The same client over a MockEngine (ApiClient builds its own engine, so the field is swapped). */
    private fun mocked(handler: MockRequestHandler) = ApiClient("http://api.test").also {
        // Reflection replaces the private httpClient field after construction. Its replacement
        // decodes with WebResp.json, and renaming that field breaks both mocked tests.
        ApiClient::class.java.getDeclaredField("httpClient").apply { isAccessible = true }
            .set(it, HttpClient(MockEngine(handler)) { install(ContentNegotiation) { json(WebResp.json) } })
        it.authListener = listener
    }

    /**
     * Runs the call and returns its IllegalStateException message. The test fails if the call
     * returns normally or throws any other type.
     */
    private fun failure(call: suspend () -> Any): String =
        assertThrows(IllegalStateException::class.java) { runBlocking { call() } }.message!!

    /**
     * Generates a captcha, reads the captcha page's bytes, then logs in with the captcha key and
     * installs the returned tokens on api.
     */
    private suspend fun signIn(email: String, password: String): AuthModule.LoginResp {
        val captcha = api.authModule.generateCaptcha().okData<AuthModule.GenerateCaptchaResp>()
        URL(captcha.url).readBytes()
        return api.authModule.login(AuthModule.LoginReq(email, password, captcha.captchaKey)).okData<AuthModule.LoginResp>()
            .also { api.setToken(it.accessToken, it.refreshToken) }
    }

    /**
     * The mocked captcha reply carries an extra top-level field, and it must still decode. The
     * login body is captured to check that captchaKey is sent as captcha_key.
     */
    @Test fun okAndErrorEnvelopesUseSnakeCase() = runBlocking {
        var loginBody = ""
        val client = mocked { req ->
            val body = if (req.url.encodedPath == "/auth/captcha/generate") """{"ok":true,"data":{"captcha_key":"k1","url":"u1"},"extra":1}"""
            else """{"ok":false,"data":{"code":"login_failed","msg":"m"}}""".also { loginBody = req.body.toByteArray().decodeToString() }
            respond(body, headers = headersOf(HttpHeaders.ContentType, "application/json"))
        }
        val captcha = client.authModule.generateCaptcha()
        assertTrue(captcha.ok)
        assertEquals(AuthModule.GenerateCaptchaResp("k1", "u1"), captcha.okData<AuthModule.GenerateCaptchaResp>())
        val login = client.authModule.login(AuthModule.LoginReq("a@example.com", "p", "k1"))
        assertTrue(loginBody, "\"captcha_key\":\"k1\"" in loginBody)
        assertFalse(login.ok)
        // An ok:false envelope decodes its data as a CommonError through errData.
        assertEquals(CommonError("login_failed", "m"), login.errData<CommonError>())
    }

    /**
     * The body is 150 characters long, and only its first 100 may follow the status in the
     * message. A 500 must not reach the auth listener.
     */
    @Test fun non200ThrowsWithRequestIdAndAtMost100CharactersOfBody() {
        val body = "0123456789".repeat(15)
        var sentId: String? = null
        // The handler captures the X-Request-Id the client sent, so the id in the message can be
        // matched against it.
        val client = mocked { req -> sentId = req.headers["X-Request-Id"]; respond(body, HttpStatusCode.InternalServerError) }
        val message = failure { client.songModule.hot() }
        assertTrue(message, message.startsWith("Error response for request[$sentId]: 500"))
        assertTrue(message, message.endsWith(" " + body.take(100)))
        assertTrue(errors.isEmpty())
    }

    /**
     * Both endpoints are called without a token. Each must report UnauthorizedDuringRequest with
     * its own path and the 401 response, and the thrown message must carry the same request id.
     */
    @Test fun unauthorizedReachesListenerThenThrows() {
        listOf("/playlist/list" to suspend { api.playlistModule.list() }, "/play_history/touch" to suspend { api.playHistoryModule.touch(101) })
            .forEach { (path, call) ->
                errors.clear()
                val message = failure(call)
                val err = errors.single() as AuthError.UnauthorizedDuringRequest
                assertEquals(path to HttpStatusCode.Unauthorized, err.endpoint to err.response.status)
                assertTrue(message, message.startsWith("Error response for request[${err.requestId}]: 401"))
            }
    }

    /**
     * The access token is issued already expired (a lifetime of zero). The lifetime then goes back
     * to 10 minutes so the renewed token stays valid.
     */
    @Test fun expiredTokenRenewedOnceBeforeRequest() {
        StubServer.accessTokenLifetime = Duration.ZERO
        val login = runBlocking { signIn("alice@example.com", "alice-pass-1") }
        StubServer.accessTokenLifetime = 10.minutes
        // Two calls at once: one renews, the other finds the new token; the stand-in refuses the expired one.
        val ok = runBlocking { listOf(async { api.playlistModule.list().ok }, async { api.publishModule.checkContributor().ok }).awaitAll() }
        // Both calls succeed and exactly one token change is recorded, and that change matches the
        // pair the client now holds.
        assertEquals(listOf(true, true), ok)
        assertEquals(listOf(api.accessToken to api.refreshToken), tokens)
        assertNotEquals(login.accessToken, api.accessToken)
        assertTrue(errors.isEmpty())
        // The spent refresh token is refused: the listener hears RefreshTokenError.
        api.setToken(login.accessToken, login.refreshToken)
        // Putting back the original pair forces a renewal with a refresh token that has already
        // been spent. The call fails and no second token change is recorded.
        failure { api.playlistModule.list() }
        assertEquals("refresh_token_invalid", (errors.first() as AuthError.RefreshTokenError).error.code)
        assertEquals(1, tokens.size)
    }

    /**
     * With an empty query and limit 2, the reply shows 2 hits, limit 2 and offset 0. Paging user 1
     * with size 1 returns one song out of a total of 2.
     */
    @Test fun queryObjectBecomesParametersWithoutNulls() = runBlocking {
        val search = api.songModule.search(SongModule.SearchReq("", limit = 2)).okData<SongModule.SearchResp>()
        assertEquals(listOf(2, 2, 0), listOf(search.hits.size, search.limit, search.offset))
        val page = api.songModule.pageByUser(SongModule.PageByUserReq(userId = 1, size = 1)).okData<SongModule.PageByUserResp>()
        assertEquals(1 to 2L, page.songs.size to page.total)
    }

    @Test fun multipartUploadReportsProgress() = runBlocking {
        val uid = signIn("bob@example.com", "bob-pass-2").uid
        // The index-times-31 pattern makes the bytes vary, so a truncated or reordered upload
        // would not compare equal.
        val bytes = ByteArray(200_000) { (it * 31).toByte() }
        val sent = CopyOnWriteArrayList<Long>()
        assertTrue(api.userModule.uploadAvatar("me.png", Buffer().apply { write(bytes) }) { n, _ -> sent += n }.ok)
        // The test waits up to 5 s for the last reported count to reach the full size, because
        // progress is not assumed complete when the call returns.
        withTimeout(5_000) { while ((sent.lastOrNull() ?: 0) < bytes.size) delay(10) }
        // The counts must never decrease: sorting leaves the recorded list unchanged.
        assertEquals(sent.sorted(), sent.toList())
        // The avatar is fetched back from the profile's avatarUrl and must equal the sent bytes
        // exactly.
        val avatar = api.userModule.profile(UserModule.ProfileReq(uid)).okData<UserModule.PublicUserProfile>().avatarUrl!!
        assertArrayEquals(bytes, URL(avatar).readBytes())
    }
}
