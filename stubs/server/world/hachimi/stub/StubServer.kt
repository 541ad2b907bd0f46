// Stand-in of the app's API server, for the tests and the start (the real server can't be had here).
// In memory, in-process on a free loopback port: the paths of api/module/*Module.kt with the WebResp envelope
// {ok, data} and snake_case JSON (the app's own request/response classes and WebResp.json), plus the uploaded
// and generated files under baseUrl/assets. State starts from stubs/server/seed.json; song audio is a generated tone.
@file:OptIn(kotlin.time.ExperimentalTime::class, kotlinx.serialization.InternalSerializationApi::class)

package world.hachimi.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.api.module.AuthModule
import world.hachimi.app.api.module.PlayHistoryModule
import world.hachimi.app.api.module.PlaylistModule
import world.hachimi.app.api.module.PublishModule
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.api.module.UserModule
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin
import kotlin.reflect.KClass
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

object StubServer {
    /** One e-mail the server "sent": the code for registration or a password reset. */
    data class Mail(val to: String, val code: String)

    /** Lifetimes of new tokens; reset() restores these defaults. */
    var accessTokenLifetime: Duration = 10.minutes
    var refreshTokenLifetime: Duration = 7.days

    /** Every e-mail sent since the start (not cleared by reset). */
    val mailLog: MutableList<Mail> = CopyOnWriteArrayList()
    fun lastCode(email: String): String? = mailLog.lastOrNull { it.to.equals(email, true) }?.code

    lateinit var baseUrl: String
        private set
    val assetsUrl get() = "$baseUrl/assets"

    /** Starts the server once per JVM (class loader) on [port] (0: a free one); returns the API base URL, e.g. http://127.0.0.1:PORT */
    @Synchronized
    fun start(port: Int = 0): String {
        if (::baseUrl.isInitialized) return baseUrl
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { routing { routes() } }.start(wait = false)
        baseUrl = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }
        reset()
        return baseUrl
    }

    /** Back to the seed: users, tags, songs; no playlists, history, tokens, captchas or codes. */
    fun reset() {
        if (!::baseUrl.isInitialized) { start(); return }
        locked { load() }
    }

    private fun load() {
        accessTokenLifetime = 10.minutes; refreshTokenLifetime = 7.days
        listOf(users, tags, songs, playlists, captchas, codes, tokens, refreshTokens, uploads, assets).forEach { it.clear() }
        history.clear(); nextId = 1000
        val seed = json.decodeFromString<Seed>(StubServer::class.java.getResource("/seed.json")!!.readText())
        seed.users.forEach { users[it.uid] = it }
        seed.tags.forEach { tags[it.id] = it }
        defaultCover = asset("png", png(0x9E9E9E))
        val start = now()
        seed.songs.forEachIndexed { i, s ->
            s.audioUrl = asset("wav", wav(s.durationSeconds, s.toneHz))
            s.coverUrl = asset("png", png(s.coverColor.toInt(16)))
            s.submitTime = start - (seed.songs.size - i).hours; s.createTime = s.submitTime
            songs[s.id] = s
        }
    }

    fun setContributor(email: String, contributor: Boolean = true) = locked { userByEmail(email)!!.contributor = contributor }

    /** URL of the newest captcha page; the captcha counts as solved once that page was requested (GET). */
    fun lastCaptchaUrl(): String? = locked { captchas.keys.lastOrNull()?.let(::captchaUrl) }

    // ---------------------------------------------------------------- state

    @Serializable
    private class User(
        val uid: Long, val email: String, var username: String, var password: String,
        var bio: String? = null, var avatarUrl: String? = null, var contributor: Boolean = false,
    )

    /** A published song with its review (review id = song id); seed songs are approved (status 1). */
    @Serializable
    private class Song(
        val id: Long, val displayId: String, val uploaderUid: Long, val title: String, val subtitle: String = "",
        val description: String = "", val lyrics: String = "", val tagIds: List<Long> = emptyList(), val creationType: Int = 0,
        val originInfos: List<SongModule.CreationTypeInfo> = emptyList(),
        val productionCrew: List<SongModule.SongProductionCrew> = emptyList(),
        val externalLinks: List<SongModule.ExternalLink> = emptyList(),
        val durationSeconds: Int, var playCount: Long = 0, var status: Int = 1, var reviewComment: String? = null,
        val toneHz: Int = 440, val coverColor: String = "9E9E9E", // seed only: tone of the generated audio, cover colour
        var audioUrl: String = "", var coverUrl: String = "",
    ) {
        @Transient var submitTime: Instant = now()
        @Transient var createTime: Instant = now()
    }

    @Serializable
    private class Seed(val users: List<User>, val tags: List<SongModule.TagItem>, val songs: List<Song>)

    private class Playlist(
        val id: Long, val ownerUid: Long, var name: String, var description: String?, var isPublic: Boolean,
        val createTime: Instant = now(), var coverUrl: String? = null, val songs: MutableList<Pair<Long, Instant>> = mutableListOf(),
    )

    private class History(val id: Long, val uid: Long, val songId: Long, val playTime: Instant)
    private class Token(val uid: Long, val expires: Instant)
    private class Upload(val uid: Long, val url: String, val durationSeconds: Int)
    private class Fail(val code: String, msg: String) : Exception(msg)

    private val json = WebResp.json
    private val lock = Mutex()
    private val users = mutableMapOf<Long, User>()
    private val tags = mutableMapOf<Long, SongModule.TagItem>()
    private val songs = mutableMapOf<Long, Song>()
    private val playlists = mutableMapOf<Long, Playlist>()
    private val history = mutableListOf<History>()
    private val captchas = LinkedHashMap<String, Boolean>()
    private val codes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, Token>()
    private val uploads = mutableMapOf<String, Upload>()
    private val assets = mutableMapOf<String, ByteArray>()
    private var defaultCover = ""
    private var nextId = 1000L

    private fun now() = Clock.System.now()
    private fun newId() = ++nextId
    private fun <T> locked(block: () -> T): T = runBlocking { lock.withLock { block() } }
    private fun fail(code: String, msg: String): Nothing = throw Fail(code, msg)
    private fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email.trim(), true) }
    private fun captchaUrl(key: String) = "$baseUrl/auth/captcha/page?key=$key"
    private fun asset(ext: String, bytes: ByteArray) = "${UUID.randomUUID()}.$ext".also { assets[it] = bytes }.let { "$assetsUrl/$it" }

    private fun issueTokens(uid: Long): AuthModule.TokenPair {
        val exp = now() + accessTokenLifetime
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val access = listOf("""{"alg":"none","typ":"JWT"}""", """{"uid":$uid,"exp":${exp.epochSeconds}}""", UUID.randomUUID().toString())
            .joinToString(".") { b64.encodeToString(it.toByteArray()) }
        val refresh = UUID.randomUUID().toString()
        tokens[access] = Token(uid, exp)
        refreshTokens[refresh] = Token(uid, now() + refreshTokenLifetime)
        return AuthModule.TokenPair(access, refresh)
    }

    private fun useCaptcha(key: String) {
        if (captchas.remove(key) != true) fail("captcha_invalid", "请先完成人机验证")
    }

    private fun useCode(email: String, code: String) {
        if (code.isBlank() || codes[email.trim().lowercase()] != code.trim()) fail("code_invalid", "邮箱验证码错误")
        codes.remove(email.trim().lowercase())
    }

    private fun song(id: Long, viewer: User?) = songs[id]?.takeIf { it.status == 1 || viewer?.uid == it.uploaderUid || viewer?.contributor == true }
        ?: fail("not_found", "歌曲不存在")
    private fun public() = songs.values.filter { it.status == 1 }

    private fun Song.detail() = SongModule.PublicSongDetail(
        id, displayId, title, subtitle, description, tagIds.mapNotNull { tags[it] }, durationSeconds, lyrics, audioUrl, coverUrl,
        creationType, originInfos, productionCrew, externalLinks, createTime, playCount, 0, uploaderUid, users[uploaderUid]?.username.orEmpty(),
    )

    private fun Song.brief() = PublishModule.SongPublishReviewBrief(
        id, displayId, title, subtitle, users[uploaderUid]?.username.orEmpty(), uploaderUid, coverUrl, submitTime, status,
    )

    private fun User.profile() = UserModule.PublicUserProfile(uid, username, avatarUrl, bio)

    private fun Playlist.item() = PlaylistModule.PlaylistItem(id, name, coverUrl, description, createTime, isPublic, songs.size)

    private fun ownPlaylist(id: Long, user: User) = playlists[id]?.takeIf { it.ownerUid == user.uid } ?: fail("not_found", "歌单不存在")

    private fun <T> page(list: List<T>, offset: Int, size: Int) = list.drop(offset.coerceAtLeast(0)).take(size.coerceAtLeast(0))

    // ---------------------------------------------------------------- HTTP

    private class Ctx(val call: ApplicationCall, private val user: User?) {
        val viewer get() = user
        val me get() = user!!
        fun q(name: String) = call.request.queryParameters[name]
        fun long(name: String) = q(name)?.toLongOrNull() ?: fail("bad_request", "缺少参数 $name")
        suspend inline fun <reified T> body(): T = WebResp.json.decodeFromString<T>(call.receiveText())

        /** Parts of a multipart/form-data body by name: (filename, bytes). Parsed by hand, since the app's
         *  uploads put the filename in a second Content-Disposition header. */
        suspend fun parts(): Map<String, Pair<String?, ByteArray>> {
            val boundary = call.request.contentType().parameter("boundary") ?: fail("bad_request", "不是 multipart 请求")
            val text = String(call.receive<ByteArray>(), Charsets.ISO_8859_1)
            return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { seg ->
                val head = seg.substringBefore("\r\n\r\n")
                val name = Regex("""[;\s]name="?([^";\r\n]+)""").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
                val filename = Regex("""filename="?([^";\r\n]*)""").find(head)?.groupValues?.get(1)
                name to (filename to seg.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            }.toMap()
        }

        suspend fun file(name: String) = parts()[name] ?: fail("bad_request", "缺少文件 $name")
    }

    private fun envelope(ok: Boolean, data: JsonElement) = json.encodeToString(JsonObject(mapOf("ok" to JsonPrimitive(ok), "data" to data)))

    @Suppress("UNCHECKED_CAST")
    private fun encode(v: Any): JsonElement =
        if (v == Unit) JsonObject(emptyMap()) else json.encodeToJsonElement((v::class as KClass<Any>).serializer(), v)

    /** One API call: auth = a valid access token is required (else 401); errors go out as ok=false {code, msg}. */
    private fun Route.api(method: HttpMethod, path: String, auth: Boolean = false, block: suspend Ctx.() -> Any) =
        route(path, method) {
            handle {
                val token = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.trim()
                val text = lock.withLock {
                    val user = token?.let { tokens[it] }?.takeIf { it.expires > now() }?.let { users[it.uid] }
                    if (auth && user == null) null else try {
                        envelope(true, encode(Ctx(call, user).block()))
                    } catch (e: Exception) {
                        envelope(false, encode(if (e is Fail) CommonError(e.code, e.message!!) else CommonError("bad_request", e.message ?: "$e")))
                    }
                }
                if (text == null) {
                    call.respondText(envelope(false, encode(CommonError("unauthorized", "未登录或登录已过期"))), ContentType.Application.Json, HttpStatusCode.Unauthorized)
                } else {
                    call.respondText(text, ContentType.Application.Json)
                }
            }
        }

    private fun Route.apiGet(path: String, auth: Boolean = false, block: suspend Ctx.() -> Any) = api(HttpMethod.Get, path, auth, block)
    private fun Route.apiPost(path: String, auth: Boolean = false, block: suspend Ctx.() -> Any) = api(HttpMethod.Post, path, auth, block)

    private fun Route.routes() {
        // ---- files
        get("/assets/{name}") {
            val bytes = lock.withLock { assets[call.parameters["name"]] } ?: return@get call.respond(HttpStatusCode.NotFound)
            call.respondBytes(bytes, contentTypeOf(call.parameters["name"]!!))
        }
        head("/assets/{name}") {
            val bytes = lock.withLock { assets[call.parameters["name"]] } ?: return@head call.respond(HttpStatusCode.NotFound)
            call.respond(object : OutgoingContent.NoContent() {
                override val contentLength = bytes.size.toLong()
                override val contentType = contentTypeOf(call.parameters["name"]!!)
            })
        }
        get("/auth/captcha/page") {
            val solved = lock.withLock { call.request.queryParameters["key"]?.takeIf { it in captchas }?.also { captchas[it] = true } }
            call.respondText(if (solved != null) "<html><body>验证通过，请回到应用</body></html>" else "<html><body>验证码无效</body></html>", ContentType.Text.Html)
        }

        // ---- auth
        apiGet("/auth/captcha/generate") {
            val key = UUID.randomUUID().toString().also { captchas[it] = false }
            AuthModule.GenerateCaptchaResp(key, captchaUrl(key))
        }
        apiPost("/auth/login/email") {
            val req = body<AuthModule.LoginReq>()
            useCaptcha(req.captchaKey)
            val user = userByEmail(req.email)?.takeIf { it.password == req.password } ?: fail("login_failed", "邮箱或密码错误")
            val pair = issueTokens(user.uid)
            AuthModule.LoginResp(user.uid, user.username, user.avatarUrl, pair.accessToken, pair.refreshToken)
        }
        apiPost("/auth/send_email_code") {
            val req = body<AuthModule.SendEmailCodeReq>()
            useCaptcha(req.captchaKey)
            val email = req.email.trim().lowercase()
            if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email)) fail("email_invalid", "邮箱格式错误")
            val code = (100000..999999).random().toString()
            codes[email] = code
            mailLog += Mail(email, code)
            println("[StubServer] mail to $email: verification code $code")
            Unit
        }
        apiPost("/auth/register/email") {
            val req = body<AuthModule.RegisterReq>()
            if (userByEmail(req.email) != null) fail("email_exists", "邮箱已注册")
            if (req.username.isBlank() || users.values.any { it.username == req.username.trim() }) fail("username_invalid", "用户名为空或已被占用")
            if (req.password.isEmpty()) fail("password_invalid", "密码不能为空")
            useCode(req.email, req.code)
            val user = User(newId(), req.email.trim(), req.username.trim(), req.password).also { users[it.uid] = it }
            val pair = issueTokens(user.uid)
            AuthModule.RegisterResp(user.uid, user.username, pair.accessToken, pair.refreshToken)
        }
        apiPost("/auth/reset_password") {
            val req = body<AuthModule.ResetPasswordReq>()
            val user = userByEmail(req.email) ?: fail("not_found", "该邮箱未注册")
            if (req.newPassword.isEmpty()) fail("password_invalid", "密码不能为空")
            useCode(req.email, req.code)
            user.password = req.newPassword
            Unit
        }
        apiPost("/auth/refresh_token") {
            val old = body<AuthModule.RefreshTokenReq>().refreshToken
            val token = refreshTokens.remove(old)?.takeIf { it.expires > now() && it.uid in users } ?: fail("refresh_token_invalid", "登录已过期，请重新登录")
            issueTokens(token.uid)
        }

        // ---- users
        apiGet("/user/profile") { (users[long("uid")] ?: fail("not_found", "用户不存在")).profile() }
        apiPost("/user/update_profile", auth = true) {
            val req = body<UserModule.UpdateProfileReq>()
            req.username?.trim()?.let { name ->
                if (name.isEmpty() || users.values.any { it.username == name && it !== me }) fail("username_invalid", "用户名为空或已被占用")
                me.username = name
            }
            req.bio?.let { me.bio = it }
            Unit
        }
        apiPost("/user/set_avatar", auth = true) {
            val (filename, bytes) = file("image")
            me.avatarUrl = asset(ext(filename, "png"), bytes)
            Unit
        }
        apiGet("/user/search") {
            val text = q("q").orEmpty().trim()
            val hits = users.values.filter { it.username.contains(text, true) }.sortedBy { it.uid }
            UserModule.SearchResp(page(hits, q("offset")?.toInt() ?: 0, q("limit")?.toInt() ?: 20).map { it.profile() }, hits.size.toLong())
        }

        // ---- songs
        apiGet("/song/detail") {
            val id = q("id") ?: fail("bad_request", "缺少参数 id")
            song(songs.values.firstOrNull { it.displayId == id }?.id ?: -1, viewer).detail()
        }
        apiGet("/song/recent_v2") { SongModule.RecentResp(public().sortedByDescending { it.createTime }.take(30).map { it.detail() }) }
        apiGet("/song/hot") { SongModule.SongListResp(public().sortedByDescending { it.playCount }.take(30).map { it.detail() }) }
        apiGet("/song/page_by_user") {
            val list = public().filter { it.uploaderUid == long("user_id") }.sortedByDescending { it.createTime }
            val size = q("size")?.toInt() ?: 20
            SongModule.PageByUserResp(page(list, (q("page")?.toInt() ?: 0) * size, size).map { it.detail() }, list.size.toLong())
        }
        apiGet("/song/search") {
            val text = q("q").orEmpty().trim()
            val hits = public().filter { s ->
                listOf(s.title, s.subtitle, s.description, s.displayId, users[s.uploaderUid]?.username.orEmpty()).any { it.contains(text, true) } ||
                    s.tagIds.any { tags[it]?.name?.contains(text, true) == true }
            }.sortedByDescending { it.playCount }
            val limit = q("limit")?.toInt() ?: 20
            val offset = q("offset")?.toInt() ?: 0
            SongModule.SearchResp(page(hits, offset, limit).map { s ->
                SongModule.SearchSongItem(
                    s.id, s.displayId, s.title, s.subtitle, users[s.uploaderUid]?.username.orEmpty(), s.uploaderUid, s.durationSeconds,
                    s.coverUrl, s.tagIds.mapNotNull { tags[it]?.name }, s.playCount, 0,
                )
            }, limit, offset, hits.size.toLong())
        }
        apiGet("/song/tag/search") {
            val text = q("query").orEmpty().trim()
            SongModule.TagSearchResp(tags.values.filter { text.isNotEmpty() && it.name.contains(text, true) }.take(20))
        }
        apiPost("/song/tag/create", auth = true) {
            val req = body<SongModule.TagCreateReq>()
            val name = req.name.trim().ifEmpty { fail("bad_request", "标签名不能为空") }
            if (tags.values.any { it.name.equals(name, true) }) fail("tag_exists", "标签已存在")
            SongModule.TagCreateResp(newId().also { tags[it] = SongModule.TagItem(it, name, req.description) })
        }
        apiPost("/song/upload_cover_image", auth = true) {
            val (filename, bytes) = file("image")
            if (bytes.isEmpty()) fail("bad_request", "文件为空")
            val id = UUID.randomUUID().toString()
            uploads[id] = Upload(me.uid, asset(ext(filename, "png"), bytes), 0)
            SongModule.UploadImageResp(id)
        }
        apiPost("/song/upload_audio_file", auth = true) {
            val (_, bytes) = file("audio")
            val seconds = wavSeconds(bytes) ?: fail("audio_invalid", "无法识别的音频，请上传 WAV 文件")
            val id = UUID.randomUUID().toString()
            uploads[id] = Upload(me.uid, asset("wav", bytes), seconds)
            SongModule.UploadAudioFileResp(id, seconds)
        }
        apiPost("/song/publish", auth = true) {
            val req = body<SongModule.PublishReq>()
            if (req.title.isBlank()) fail("bad_request", "标题不能为空")
            val audio = uploads[req.audioFileTempId]?.takeIf { it.uid == me.uid } ?: fail("bad_request", "音频文件不存在")
            val cover = req.coverFileTempId.takeIf { it.isNotEmpty() }?.let { uploads[it]?.takeIf { u -> u.uid == me.uid } ?: fail("bad_request", "封面文件不存在") }
            req.tagIds.firstOrNull { it !in tags }?.let { fail("bad_request", "标签 $it 不存在") }
            val id = newId()
            var displayId: String
            do displayId = "JM-" + (1..4).map { ('A'..'Z').random() }.joinToString("") + "-" + (100..999).random()
            while (songs.values.any { it.displayId == displayId })
            songs[id] = Song(
                id, displayId, me.uid, req.title.trim(), req.subtitle, req.description, req.lyrics, req.tagIds, req.creationType,
                req.originInfos, req.productionCrew, req.externalLinks, audio.durationSeconds, status = 0,
                audioUrl = audio.url, coverUrl = cover?.url ?: defaultCover,
            )
            uploads.remove(req.audioFileTempId); uploads.remove(req.coverFileTempId)
            SongModule.PublishResp(displayId, id)
        }

        // ---- play history
        apiPost("/play_history/touch", auth = true) {
            val song = song(body<PlayHistoryModule.TouchReq>().songId, viewer)
            song.playCount++
            history.removeAll { it.uid == me.uid && it.songId == song.id }
            history += History(newId(), me.uid, song.id, now())
            Unit
        }
        apiPost("/play_history/touch_anonymous") { song(body<PlayHistoryModule.TouchReq>().songId, viewer).playCount++; Unit }
        apiGet("/play_history/cursor", auth = true) {
            val cursor = q("cursor")?.let { Instant.parse(it) }
            val list = history.filter { it.uid == me.uid && (cursor == null || it.playTime < cursor) && songs[it.songId] != null }
                .sortedByDescending { it.playTime }.take(q("size")?.toInt() ?: 20)
            PlayHistoryModule.CursorResp(list.map { PlayHistoryModule.PlayHistoryItem(it.id, songs.getValue(it.songId).detail(), it.playTime) })
        }
        apiPost("/play_history/delete", auth = true) {
            val id = body<PlayHistoryModule.DeleteReq>().id
            if (!history.removeAll { it.id == id && it.uid == me.uid }) fail("not_found", "记录不存在")
            Unit
        }

        // ---- playlists
        apiGet("/playlist/list", auth = true) {
            PlaylistModule.ListResp(playlists.values.filter { it.ownerUid == me.uid }.sortedByDescending { it.createTime }.map { it.item() })
        }
        apiGet("/playlist/detail_private", auth = true) {
            val p = ownPlaylist(long("id"), me)
            PlaylistModule.DetailResp(p.item(), p.songs.mapIndexedNotNull { i, (songId, added) ->
                songs[songId]?.let {
                    PlaylistModule.SongItem(
                        it.id, it.displayId, it.title, it.subtitle, it.coverUrl, users[it.uploaderUid]?.username.orEmpty(),
                        it.uploaderUid, it.durationSeconds, i, added,
                    )
                }
            })
        }
        apiPost("/playlist/create", auth = true) {
            val req = body<PlaylistModule.CreatePlaylistReq>()
            if (req.name.isBlank()) fail("bad_request", "歌单名不能为空")
            val id = newId()
            playlists[id] = Playlist(id, me.uid, req.name.trim(), req.description, req.isPublic)
            PlaylistModule.CreatePlaylistResp(id)
        }
        apiPost("/playlist/update", auth = true) {
            val req = body<PlaylistModule.UpdatePlaylistReq>()
            if (req.name.isBlank()) fail("bad_request", "歌单名不能为空")
            ownPlaylist(req.id, me).apply { name = req.name.trim(); description = req.description; isPublic = req.isPublic }
            Unit
        }
        apiPost("/playlist/set_cover", auth = true) {
            val parts = parts()
            val req = json.decodeFromString<PlaylistModule.SetCoverReq>(parts["json"]?.second?.decodeToString() ?: fail("bad_request", "缺少 json"))
            val (filename, bytes) = parts["image"] ?: fail("bad_request", "缺少文件 image")
            ownPlaylist(req.playlistId, me).coverUrl = asset(ext(filename, "png"), bytes)
            Unit
        }
        apiPost("/playlist/add_song", auth = true) {
            val req = body<PlaylistModule.AddSongReq>()
            val p = ownPlaylist(req.playlistId, me)
            song(req.songId, me)
            if (p.songs.any { it.first == req.songId }) fail("song_exists", "歌曲已在歌单中")
            p.songs += req.songId to now()
            Unit
        }
        apiPost("/playlist/remove_song", auth = true) {
            val req = body<PlaylistModule.RemoveSongReq>()
            if (!ownPlaylist(req.playlistId, me).songs.removeAll { it.first == req.songId }) fail("not_found", "歌曲不在歌单中")
            Unit
        }

        // ---- review
        fun Ctx.contributor() = me.takeIf { it.contributor } ?: fail("forbidden", "需要贡献者权限")
        fun Ctx.reviews(list: List<Song>): PublishModule.PageResp {
            val index = q("page_index")?.toInt() ?: 0
            val size = q("page_size")?.toInt() ?: 20
            val sorted = list.sortedWith(compareBy<Song> { it.status != 0 }.thenByDescending { it.submitTime })
            return PublishModule.PageResp(page(sorted, index * size, size).map { it.brief() }, index, size, list.size.toLong())
        }
        apiGet("/publish/review/page", auth = true) { reviews(songs.values.filter { it.uploaderUid == me.uid }) }
        apiGet("/publish/review/page_contributor", auth = true) { contributor(); reviews(songs.values.toList()) }
        apiGet("/publish/review/detail", auth = true) {
            val s = songs[long("id")]?.takeIf { it.uploaderUid == me.uid || me.contributor } ?: fail("not_found", "投稿不存在")
            PublishModule.SongPublishReviewDetail(
                s.id, s.displayId, s.title, s.subtitle, s.description, s.lyrics, s.tagIds.mapNotNull { tags[it] }, s.durationSeconds,
                s.audioUrl, s.coverUrl, s.creationType, s.originInfos, s.productionCrew, s.externalLinks, s.uploaderUid,
                users[s.uploaderUid]?.username.orEmpty(), s.submitTime, s.status, s.reviewComment,
            )
        }
        fun Ctx.decide(reviewId: Long, status: Int, comment: String?) {
            contributor()
            val s = songs[reviewId] ?: fail("not_found", "投稿不存在")
            if (s.status != 0) fail("already_reviewed", "该投稿已审核")
            s.status = status; s.reviewComment = comment
            if (status == 1) s.createTime = now()
        }
        apiPost("/publish/review/approve", auth = true) { body<PublishModule.ApproveReviewReq>().let { decide(it.reviewId, 1, it.comment) } }
        apiPost("/publish/review/reject", auth = true) {
            body<PublishModule.RejectReviewReq>().let { if (it.comment.isBlank()) fail("bad_request", "请填写退回理由"); decide(it.reviewId, 2, it.comment) }
        }
        apiGet("/publish/contributor/check", auth = true) { PublishModule.ContributorCheckResp(me.contributor) }
    }

    // ---------------------------------------------------------------- files

    private fun ext(filename: String?, default: String) =
        filename?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotEmpty() && it.all(Char::isLetterOrDigit) } ?: default

    private fun contentTypeOf(name: String) = when (name.substringAfterLast('.')) {
        "png" -> ContentType.Image.PNG
        "jpg", "jpeg" -> ContentType.Image.JPEG
        "webp" -> ContentType("image", "webp")
        "gif" -> ContentType.Image.GIF
        "wav" -> ContentType("audio", "wav")
        else -> ContentType.Application.OctetStream
    }

    /** Mono 16-bit PCM WAV, 8 kHz: a sine tone of [hz] for [seconds]. */
    private fun wav(seconds: Int, hz: Int): ByteArray {
        val rate = 8000
        val n = seconds * rate
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        repeat(n) { b.putShort((sin(2 * PI * hz * it / rate) * 8000).toInt().toShort()) }
        return b.array()
    }

    /** Duration of a RIFF/WAVE file from its fmt byte rate and data size, rounded; null when not a WAV. */
    private fun wavSeconds(bytes: ByteArray): Int? {
        if (bytes.size < 12 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var byteRate = 0
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4)
            val size = b.getInt(pos + 4)
            if (id == "fmt " && pos + 16 <= bytes.size) byteRate = b.getInt(pos + 16)
            if (id == "data") return if (byteRate > 0) ((size.toLong() + byteRate / 2) / byteRate).toInt() else null
            pos += 8 + size + (size and 1)
        }
        return null
    }

    /** A 16x16 PNG of one colour (0xRRGGBB). */
    private fun png(rgb: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            data.writeInt(body.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { z ->
            repeat(16) { z.write(0); repeat(16) { z.write(rgb shr 16 and 255); z.write(rgb shr 8 and 255); z.write(rgb and 255) } }
        }
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
